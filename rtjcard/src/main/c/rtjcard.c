/*
 * rtjcard: the native side of nornedor.nativeAPI, JNI over PC/SC (pcsc-lite).
 * Holds the natives that nornedor.readerImpl.nativeWinJavaReader calls.
 * Reader names are passed one byte to one Java char, both ways.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <winscard.h>

static void throwPcsc(JNIEnv *env, const char *func, LONG rv)
{
	char msg[160];
	jclass cls = (*env)->FindClass(env, "java/lang/Exception");

	snprintf(msg, sizeof(msg), "%s failed: 0x%08lX (%s)", func, (unsigned long)rv, pcsc_stringify_error(rv));
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardEstablishContext(JNIEnv *env, jclass cls,
	jint dwScope, jlong pvReserved1, jlong pvReserved2, jlongArray phContext)
{
	SCARDCONTEXT hContext = 0;
	LONG rv = SCardEstablishContext((DWORD)dwScope, NULL, NULL, &hContext);
	jlong ctx = (jlong)hContext;

	if (rv == SCARD_S_SUCCESS)
		(*env)->SetLongArrayRegion(env, phContext, 0, 1, &ctx);
	return (jint)rv;
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardReleaseContext(JNIEnv *env, jclass cls, jlong hContext)
{
	return (jint)SCardReleaseContext((SCARDCONTEXT)hContext);
}

JNIEXPORT jbyteArray JNICALL Java_nornedor_nativeAPI_SCardConnect(JNIEnv *env, jclass cls,
	jlong hContext, jcharArray szReader, jint dwShareMode, jint dwPreferredProtocol,
	jlongArray phCard, jintArray pdwActiveProtocol)
{
	jsize i, n = (*env)->GetArrayLength(env, szReader);
	char *name = malloc(n + 1);
	jchar *chars = (*env)->GetCharArrayElements(env, szReader, NULL);
	SCARDHANDLE hCard = 0;
	DWORD active = 0, readerLen = 0, state = 0, protocol = 0, atrLen = MAX_ATR_SIZE;
	BYTE atr[MAX_ATR_SIZE];
	jlong card;
	jint proto;
	jbyteArray result;
	LONG rv;

	for (i = 0; i < n && chars[i] != 0; i++)
		name[i] = (char)chars[i];
	name[i] = 0;
	(*env)->ReleaseCharArrayElements(env, szReader, chars, JNI_ABORT);

	rv = SCardConnect((SCARDCONTEXT)hContext, name, (DWORD)dwShareMode, (DWORD)dwPreferredProtocol, &hCard, &active);
	free(name);
	if (rv != SCARD_S_SUCCESS)
	{
		throwPcsc(env, "SCardConnect", rv);
		return NULL;
	}
	card = (jlong)hCard;
	proto = (jint)active;
	(*env)->SetLongArrayRegion(env, phCard, 0, 1, &card);
	(*env)->SetIntArrayRegion(env, pdwActiveProtocol, 0, 1, &proto);

	/* the answer is the card's ATR */
	rv = SCardStatus(hCard, NULL, &readerLen, &state, &protocol, atr, &atrLen);
	if (rv != SCARD_S_SUCCESS)
		atrLen = 0;
	result = (*env)->NewByteArray(env, (jsize)atrLen);
	(*env)->SetByteArrayRegion(env, result, 0, (jsize)atrLen, (jbyte *)atr);
	return result;
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardDisconnect(JNIEnv *env, jclass cls, jlong hCard, jint dwDisposition)
{
	return (jint)SCardDisconnect((SCARDHANDLE)hCard, (DWORD)dwDisposition);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardBeginTransaction(JNIEnv *env, jclass cls, jlong hCard)
{
	return (jint)SCardBeginTransaction((SCARDHANDLE)hCard);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardEndTransaction(JNIEnv *env, jclass cls, jlong hCard, jint dwDisposition)
{
	return (jint)SCardEndTransaction((SCARDHANDLE)hCard, (DWORD)dwDisposition);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_getSCARDIOREQUEST(JNIEnv *env, jclass cls, jint protocol, jlongArray ioRequest)
{
	jlong pci = (jlong)(intptr_t)(protocol == SCARD_PROTOCOL_T1 ? SCARD_PCI_T1 : SCARD_PCI_T0);

	(*env)->SetLongArrayRegion(env, ioRequest, 0, 1, &pci);
	return SCARD_S_SUCCESS;
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardTransmit(JNIEnv *env, jclass cls, jlong hCard,
	jlong pioSendPci, jbyteArray pbSendBuffer, jint cbSendLength, jlongArray ioRecvPci,
	jbyteArray pbRecvBuffer, jintArray pcbRecvLength)
{
	jbyte *send = (*env)->GetByteArrayElements(env, pbSendBuffer, NULL);
	jbyte *recv = (*env)->GetByteArrayElements(env, pbRecvBuffer, NULL);
	jint len;
	DWORD recvLen;
	LONG rv;

	(*env)->GetIntArrayRegion(env, pcbRecvLength, 0, 1, &len);
	recvLen = (DWORD)len;
	rv = SCardTransmit((SCARDHANDLE)hCard, (const SCARD_IO_REQUEST *)(intptr_t)pioSendPci,
		(LPCBYTE)send, (DWORD)cbSendLength, NULL, (LPBYTE)recv, &recvLen);
	(*env)->ReleaseByteArrayElements(env, pbSendBuffer, send, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pbRecvBuffer, recv, 0);
	if (rv == SCARD_S_SUCCESS)
	{
		len = (jint)recvLen;
		(*env)->SetIntArrayRegion(env, pcbRecvLength, 0, 1, &len);
	}
	return (jint)rv;
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardListReaders(JNIEnv *env, jclass cls, jlong hContext,
	jcharArray mszGroups, jcharArray mszReaders, jintArray pcchReaders)
{
	jint len;
	DWORD size, i;
	char *buf = NULL;
	jchar *chars;
	LONG rv;

	(*env)->GetIntArrayRegion(env, pcchReaders, 0, 1, &len);
	size = (DWORD)len;
	if (mszReaders != NULL)
	{
		if ((jint)size > (*env)->GetArrayLength(env, mszReaders))
			size = (DWORD)(*env)->GetArrayLength(env, mszReaders);
		buf = malloc(size + 1);
	}
	rv = SCardListReaders((SCARDCONTEXT)hContext, NULL, buf, &size);
	if (rv == SCARD_S_SUCCESS && buf != NULL)
	{
		chars = (*env)->GetCharArrayElements(env, mszReaders, NULL);
		for (i = 0; i < size; i++)
			chars[i] = (jchar)(unsigned char)buf[i];
		(*env)->ReleaseCharArrayElements(env, mszReaders, chars, 0);
	}
	free(buf);
	if (rv == SCARD_S_SUCCESS)
	{
		len = (jint)size;
		(*env)->SetIntArrayRegion(env, pcchReaders, 0, 1, &len);
	}
	return (jint)rv;
}
