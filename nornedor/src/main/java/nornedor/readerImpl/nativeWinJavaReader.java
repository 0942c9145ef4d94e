/*
 * Implements the reader interface over the native PC/SC calls in nativeAPI. The static block loads
 * their library first. Each instance owns one context and card handle: ConnectPCSC opens them and
 * DisconnectPCSC releases them. beginExclusive and endExclusive wrap a PC/SC transaction with a
 * nesting count, and SendAPDU transmits over the open handle and splits off the two status bytes.
 * Two static helpers return reader names as a multistring: one reuses a context kept across calls,
 * the other opens a fresh context each time.
 */
package nornedor.readerImpl;

import java.nio.ByteOrder;

import nornedor.nativeAPI;
import nornedor.reader.APDU;
import nornedor.reader.IJavaReader;
import nornedor.reader.Response;

/**
 * Связь с ридером через PC/SC (winscard / pcsc-lite) по JNI-библиотеке rtjcard
 */
public class nativeWinJavaReader implements IJavaReader
{
	static
	{
		// Runs once at class initialization, so the native methods are bound before any static
		// helper or instance calls them.
		nativeAPI.loadLibrary();
	}

	/// <summary>
	/// Контекст для списка ридеров, сохраняется между вызовами
	/// </summary>
	private static long defaultContext = nativeAPI.NULL;

	private long hContext = nativeAPI.NULL;
	/**
	 * Non-NULL exactly while connected, which is all getConnectState checks.
	 */
	private long hCard = nativeAPI.NULL;
	/**
	 * Protocol request structure for the active protocol, passed to every SCardTransmit.
	 */
	private long pioSendPci = nativeAPI.NULL;
	/**
	 * Depth of nested beginExclusive calls. Only the change from 0 to 1 and back reaches PC/SC,
	 * and ConnectPCSC resets it to 0.
	 */
	private int exclusiveLevel = 0;

	/*
	 * Ошибка PC/SC с её кодом
	 */
	private static void check(String function, int code) throws Exception
	{
		// A negative status code prints as eight hex digits, because Integer.toHexString treats
		// the int as unsigned.
		if (code != nativeAPI.SCARD_S_SUCCESS)
		{
			throw new Exception(function + " failed: 0x" + Integer.toHexString(code));
		}
	}

	/*
	 * Успешный ответ с телом answer
	 */
	private static Response success(byte[] answer)
	{
		Response response = new Response();
		// The answer serves as the whole body, with no command attached; answer.length makes a
		// null answer throw.
		response.setResponse(Response.swSUCCESS, answer, answer.length, null, ByteOrder.BIG_ENDIAN, false);
		return response;
	}

	/*
	 * Мультистрока ридеров контекста context; previous используется повторно, если в нём хватает места
	 */
	private static char[] listReaders(long context, char[] previous) throws Exception
	{
		int[] length = new int[1];
		// The first call passes a null buffer to learn the needed length in chars, and the second
		// call fills the buffer.
		int code = nativeAPI.SCardListReaders(context, null, null, length);
		if (code == nativeAPI.SCARD_E_NO_READERS_AVAILABLE)
		{
			// No readers is not an error here: a one-char array holding 0 is an empty multistring,
			// which multiString2ListString turns into an empty list.
			return new char[1];
		}
		check("SCardListReaders", code);
		// previous is reused when it is long enough, so chars from an earlier list may remain
		// after the terminating empty string; the multistring helpers stop there.
		char[] readers = (previous != null && previous.length >= length[0]) ? previous : new char[length[0]];
		check("SCardListReaders", nativeAPI.SCardListReaders(context, null, readers, length));
		return readers;
	}

	/*
	 * Список ридеров в сохраняемом контексте, null при ошибке контекста
	 */
	public static synchronized char[] getListReadersDefaultContext(char[] previous)
	{
		try
		{
			// The saved context is established only once and kept for every later call.
			if (defaultContext == nativeAPI.NULL)
			{
				long[] context = new long[1];
				check("SCardEstablishContext", nativeAPI.SCardEstablishContext(nativeAPI.SCARD_SCOPE_USER, nativeAPI.NULL, nativeAPI.NULL, context));
				defaultContext = context[0];
			}
			return listReaders(defaultContext, previous);
		}
		catch (Exception e)
		{
			// Any failure releases the saved context and resets it to NULL, so the next call
			// establishes a new one.
			try
			{
				if (defaultContext != nativeAPI.NULL)
				{
					nativeAPI.SCardReleaseContext(defaultContext);
				}
			}
			catch (Exception ignored)
			{
			}
			defaultContext = nativeAPI.NULL;
			// null here, unlike the one-char empty list, tells the caller that the context failed
			// rather than that no readers exist.
			return null;
		}
	}

	/*
	 * Список ридеров в новом контексте; без ридеров или при ошибке - пустой список
	 */
	public static char[] getListReadersCurrentContext(char[] previous)
	{
		long[] context = new long[1];
		try
		{
			// Every failure, including establishing the context, falls through to the empty
			// multistring, so callers cannot tell an error from having no readers.
			check("SCardEstablishContext", nativeAPI.SCardEstablishContext(nativeAPI.SCARD_SCOPE_USER, nativeAPI.NULL, nativeAPI.NULL, context));
			try
			{
				return listReaders(context[0], previous);
			}
			finally
			{
				// Releases the per-call context after a successful return as well as after an
				// error.
				nativeAPI.SCardReleaseContext(context[0]);
			}
		}
		catch (Exception e)
		{
			return new char[1];
		}
	}

	public synchronized Response ConnectPCSC(String readerName, String protocol, Integer shareMode) throws Exception
	{
		// Any protocol other than exactly "T=1", including null, requests T=0.
		int preferredProtocol = "T=1".equals(protocol) ? nativeAPI.SCARD_PROTOCOL_T1 : nativeAPI.SCARD_PROTOCOL_T0;
		long[] context = new long[1];
		check("SCardEstablishContext", nativeAPI.SCardEstablishContext(nativeAPI.SCARD_SCOPE_USER, nativeAPI.NULL, nativeAPI.NULL, context));
		try
		{
			long[] card = new long[1];
			int[] activeProtocol = new int[1];
			// A null readerName throws here, after the context exists, and the catch below
			// releases it.
			byte[] atr = nativeAPI.SCardConnect(context[0], readerName.toCharArray(),
					shareMode == null ? nativeAPI.SCARD_SHARE_SHARED : shareMode.intValue(), preferredProtocol, card, activeProtocol);
			long[] ioRequest = new long[1];
			check("getSCARDIOREQUEST", nativeAPI.getSCARDIOREQUEST(activeProtocol[0], ioRequest));

			// The fields change only after every native step has succeeded, so a failed connect
			// leaves them as they were.
			hContext = context[0];
			hCard = card[0];
			pioSendPci = ioRequest[0];
			exclusiveLevel = 0;

			return success(atr);
		}
		catch (Exception e)
		{
			// Releases the context this call opened, then rethrows the original exception.
			nativeAPI.SCardReleaseContext(context[0]);
			throw e;
		}
	}

	public synchronized Response DisconnectPCSC() throws Exception
	{
		// Disconnecting while not connected returns success without a native call.
		if (!getConnectState())
		{
			return success(new byte[0]);
		}
		try
		{
			check("SCardDisconnect", nativeAPI.SCardDisconnect(hCard, nativeAPI.SCARD_LEAVE_CARD));
		}
		finally
		{
			// These steps run even if SCardDisconnect failed, so the instance reads as
			// disconnected and the failure still propagates.
			nativeAPI.SCardReleaseContext(hContext);
			hCard = nativeAPI.NULL;
			hContext = nativeAPI.NULL;
		}
		return success(new byte[0]);
	}

	public boolean getConnectState()
	{
		return hCard != nativeAPI.NULL;
	}

	public synchronized void beginExclusive() throws Exception
	{
		// For example, begin, begin, end, end calls SCardBeginTransaction once and
		// SCardEndTransaction only at the last end.
		if (exclusiveLevel == 0)
		{
			check("SCardBeginTransaction", nativeAPI.SCardBeginTransaction(hCard));
		}
		exclusiveLevel++;
	}

	public synchronized void endExclusive() throws Exception
	{
		// An end called while the level is already 0 does nothing.
		if (exclusiveLevel > 0 && --exclusiveLevel == 0)
		{
			check("SCardEndTransaction", nativeAPI.SCardEndTransaction(hCard, nativeAPI.SCARD_LEAVE_CARD));
		}
	}

	public synchronized Response SendAPDU(APDU apdu, ByteOrder byteOrder) throws Exception
	{
		byte[] command = apdu.getBytes();
		// 258 bytes hold the longest short response: 256 data bytes plus SW1 and SW2.
		byte[] buffer = new byte[258];
		int[] length = new int[] { buffer.length };
		check("SCardTransmit", nativeAPI.SCardTransmit(hCard, pioSendPci, command, command.length, null, buffer, length));
		// length[0] returns the count actually received. For 5 bytes the answer is the first 3,
		// and the status comes from buffer[3] and buffer[4].
		int answerSize = length[0] - 2;
		byte[] answer = new byte[answerSize];
		System.arraycopy(buffer, 0, answer, 0, answerSize);
		// SW1 becomes the high byte, so 0x90 followed by 0x00 gives (short)0x9000.
		short sw = (short)(((buffer[answerSize] & 0xFF) << 8) | (buffer[answerSize + 1] & 0xFF));

		Response response = new Response();
		// The command stays with the response and the caller's byteOrder is passed on; the status
		// is not judged here.
		response.setResponse(sw, answer, answerSize, command, byteOrder, false);
		return response;
	}
}
