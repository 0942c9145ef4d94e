/*
 * Checks Response's TLV lookups on an answer that starts with tag 0x62. A missing tag, a value of
 * the wrong size, a value past the end, or an answer with another first byte must give -1 or null.
 * It also checks getAnswerInt on four and on two bytes.
 */
package nornedor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteOrder;

import org.junit.Test;

public class ResponseTest
{
	private static Response response(byte[] answer)
	{
		Response response = new Response();
		response.setResponse(Response.swSUCCESS, answer, answer.length, null, ByteOrder.BIG_ENDIAN, false);
		return response;
	}

	@Test
	public void tlvOfTheFcp() throws Exception
	{
		// The length 0x0d covers the 13 bytes that follow. The last entry, tag 0x86 with length 2,
		// has no value bytes left, so it reads as absent.
		Response fcp = response(new byte[] { 0x62, 0x0d, (byte)0x82, 0x02, 0x38, 0x00, (byte)0x83, 0x02, 0x0a, 0x01,
				(byte)0x88, 0x01, 0x05, (byte)0x86, 0x02 });
		// The value bytes 0x38, 0x00 read as 0x0038 little-endian and as 0x3800 big-endian.
		assertEquals(0x0038, fcp.getTLVShort((byte)0x82, ByteOrder.LITTLE_ENDIAN));
		assertEquals(0x3800, fcp.getTLVShort((byte)0x82, ByteOrder.BIG_ENDIAN));
		assertEquals(0x0a01, fcp.getTLVShort((byte)0x83, ByteOrder.BIG_ENDIAN));
		assertEquals(0x05, fcp.getTLVByte((byte)0x88));
		assertArrayEquals(new byte[] { 0x0a, 0x01 }, fcp.getTLVByteArray((byte)0x83));

		// нет тега, неверная длина значения, значение за концом ответа
		assertEquals(-1, fcp.getTLVShort((byte)0x80, ByteOrder.BIG_ENDIAN));
		// Tag 0x88 holds one byte, so a short lookup refuses it; tag 0x82 holds two bytes, so a
		// byte lookup refuses it.
		assertEquals(-1, fcp.getTLVShort((byte)0x88, ByteOrder.BIG_ENDIAN));
		assertEquals(-1, fcp.getTLVByte((byte)0x82));
		assertNull(fcp.getTLVByteArray((byte)0x86));
		assertNull(fcp.getTLVByteArray((byte)0x80));
	}

	@Test
	public void answerThatIsNoFcp() throws Exception
	{
		// The same 0x83 entry is not searched when the first byte is 0x6f.
		Response data = response(new byte[] { 0x6f, 0x04, (byte)0x83, 0x02, 0x0a, 0x01 });
		assertEquals(-1, data.getTLVShort((byte)0x83, ByteOrder.BIG_ENDIAN));
		assertNull(data.getTLVByteArray((byte)0x83));
		// Four bytes combine big-endian: 06 f0 48 30 gives 0x06f04830, while two bytes give -1.
		assertEquals(0x6f04830, response(new byte[] { 0x06, (byte)0xf0, 0x48, 0x30 }).getAnswerInt());
		assertEquals(-1, response(new byte[] { 0x06, (byte)0xf0 }).getAnswerInt());
	}
}
