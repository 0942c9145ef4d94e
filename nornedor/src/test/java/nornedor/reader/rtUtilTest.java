/*
 * Checks rtUtil's path handling: four-hex-digit IDs, trimmed slashes, and conversion to ID bytes
 * in either byte order. It also checks that getHiByte and getLoByte place a value the way
 * getTLVShort reads it back, and covers the multistring helpers for parsing, comparing and
 * copying.
 */
package nornedor.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteOrder;
import java.util.LinkedList;

import org.junit.Test;

public class rtUtilTest
{
	@Test
	public void paths() throws Exception
	{
		assertEquals("0a01", rtUtil.toHexString((short)0x0a01));
		// (short)-1 masked with 0xFFFF is 65535, which prints as ffff.
		assertEquals("ffff", rtUtil.toHexString((short)-1));
		assertEquals("1000/1003", rtUtil.checkPath("/1000/1003/"));
		// A path of only slashes trims to the empty string.
		assertEquals("", rtUtil.checkPath("/"));
		try
		{
			rtUtil.checkPath("1000/103");
			fail("a part of three digits is not a file ID");
		}
		catch (Exception expected)
		{
		}
		assertEquals(0, rtUtil.preparePath("", ByteOrder.BIG_ENDIAN).length);
		// Each ID becomes two bytes: 1000 and 0a01 give 10 00 0a 01 big-endian, and little-endian
		// swaps within each pair, not across the array.
		assertArrayEquals(new byte[] { 0x10, 0x00, 0x0a, 0x01 }, rtUtil.preparePath("1000/0a01/", ByteOrder.BIG_ENDIAN));
		assertArrayEquals(new byte[] { 0x00, 0x10, 0x01, 0x0a }, rtUtil.preparePath("1000/0a01", ByteOrder.LITTLE_ENDIAN));
		// path2Id takes the last part; filePath2FolderPath drops the last part after trimming, and
		// a single part leaves the empty string.
		assertEquals((short)0x0a01, rtUtil.path2Id("1000/1003/0a00/0a01"));
		assertEquals("1000/1003", rtUtil.filePath2FolderPath("1000/1003/0a00/"));
		assertEquals("", rtUtil.filePath2FolderPath("1000"));
	}

	@Test
	public void byteOrderIsReadBackByGetTLVShort() throws Exception
	{
		ByteOrder[] orders = { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN };
		for (int i = 0; i < orders.length; i++)
		{
			// A minimal 0x62 answer whose tag 0x80 holds 0x1234 in the loop's order; reading in
			// the same order restores 0x1234.
			byte[] fcp = { 0x62, 0x04, (byte)0x80, 0x02, rtUtil.getHiByte(0x1234, orders[i]), rtUtil.getLoByte(0x1234, orders[i]) };
			Response response = new Response();
			response.setResponse(Response.swSUCCESS, fcp, fcp.length, null, orders[i], false);
			assertEquals(0x1234, response.getTLVShort((byte)0x80, orders[i]));
		}
		assertEquals(0x12, rtUtil.getHiByte(0x1234, ByteOrder.BIG_ENDIAN));
		// The "high" byte is the first byte sent, so little-endian puts 0x34 there.
		assertEquals(0x34, rtUtil.getHiByte(0x1234, ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void multiStrings()
	{
		char[] readers = "Aktiv Co. ruToken 00 00\0Other 0\0\0".toCharArray();
		LinkedList[] lists = new LinkedList[1];
		rtUtil.multiString2ListString(readers, lists, null);
		assertEquals(2, lists[0].size());
		assertEquals("Aktiv Co. ruToken 00 00", lists[0].get(0));
		assertEquals("Other 0", lists[0].get(1));
		// A lone 0 is an empty multistring, and the list from before is cleared.
		rtUtil.multiString2ListString(new char[1], lists, null);
		assertTrue(lists[0].isEmpty());

		char[] longer = "Aktiv Co. ruToken 00 00\0Other 0\0\0garbage".toCharArray();
		// Comparison stops at the terminating empty string, so text past it does not count, while
		// dropping a name makes the strings differ.
		assertTrue(rtUtil.cmpMultiString(readers, longer));
		assertFalse(rtUtil.cmpMultiString(readers, "Aktiv Co. ruToken 00 00\0\0".toCharArray()));
		assertFalse(rtUtil.cmpMultiString(readers, null));
		assertTrue(rtUtil.cmpMultiString(null, null));

		char[] copy = rtUtil.copyMultiString(readers, new char[1]);
		assertTrue(rtUtil.cmpMultiString(readers, copy));
		// Since longer has room, the same array comes back with only its first three chars
		// overwritten. It compares equal because the rest lies past the terminator.
		assertSame(longer, rtUtil.copyMultiString("X\0\0".toCharArray(), longer));
		assertTrue(rtUtil.cmpMultiString("X\0\0".toCharArray(), longer));
	}
}
