/*
 * Runs the token library over a live PC/SC connection to the reader named in connect, and
 * disconnects after each test. The test logs in, then creates a folder and a 600-byte file under
 * cryptoProRootPath and writes and reads the file back. It lists folders and checks free memory
 * and the serial number. Finally it deletes both and confirms the file is gone.
 */
package nornedor.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.readerImpl.nativeWinJavaReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Библиотека токена через nativeWinJavaReader, pcscd и токен-заглушку в "Aktiv Co. ruToken 00 00"
 */
public class RutokenTest
{
	private Rutoken token;

	@Before
	public void connect() throws Exception
	{
		token = new Rutoken();
		token.setReader(new nativeWinJavaReader());
		assertTrue(token.connectPCSC("Aktiv Co. ruToken 00 00", null).isSuccess());
	}

	@After
	public void disconnect() throws Exception
	{
		token.disconnectPCSC(true);
	}

	@Test
	public void filesAndFoldersOnTheToken() throws Exception
	{
		// A wrong PIN returns a 63Cx status; masking with 0xFFF0 drops the low nibble, which is a
		// counter.
		assertEquals((short)0x63C0, (short)(token.Login("00000000".toCharArray(), Owner.USER).getSW() & 0xFFF0));
		assertTrue(token.Login("12345678".toCharArray(), Owner.USER).isSuccess());
		int freeBefore = token.getFreeMemory();

		// Folder and file paths are built by string concatenation under the root path.
		String folder = token.cryptoProRootPath + "0e00";
		String file = folder + "/0e01";
		assertTrue(token.createFile(folder, 0, true, true).isSuccess());
		assertTrue(token.createFile(file, 600, false, true).isSuccess());
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte)(i * 7);
		}
		assertTrue(token.writeFile(file, 0, data, data.length).isSuccess());
		byte[] read = new byte[600];
		assertTrue(token.readFile(file, 0, read, read.length).isSuccess());
		assertArrayEquals(data, read);

		LinkedList folders = new LinkedList();
		assertTrue(token.getListSelectNestedRecursive(token.cryptoProRootPath, folders, true, 0).isSuccess());
		assertTrue(folders.contains("0e00"));
		LinkedList none = new LinkedList();
		// Listing below a folder that does not exist gives the file-not-found status 0x6A82 and
		// adds nothing to the list.
		assertEquals((short)0x6A82, token.getListSelectNestedRecursive(folder + "/0f00", none, true, 0).getSW());
		assertTrue(none.isEmpty());
		token.selectFile(token.cryptoProRootPath);
		assertTrue(token.selectRecursive(token.cryptoProRootPath).isSuccess());
		// Creating the 600-byte file must have lowered the token's free memory.
		assertTrue(token.getFreeMemory() < freeBefore);
		// Only the low four bits of the serial number are compared.
		assertEquals(0x1F2E3D4C & 0x000f, token.getSerialNumber());	// младшие 4 бита номера токена-заглушки

		// The file is deleted before its folder, and selecting it afterwards must give 0x6A82.
		assertTrue(token.deleteFile(file, false).isSuccess());
		assertTrue(token.deleteFile(folder, true).isSuccess());
		Response deleted = token.selectFile(file);
		assertFalse(deleted.isSuccess());
		assertEquals((short)0x6A82, deleted.getSW());
	}
}
