/*
 * Drives RutokenStore end to end over the reader named in the preferences. A container is written,
 * found, read back and removed. Wrong PINs and a missing file are rejected with the expected
 * exceptions, and writing an empty file fails. Each test takes the first free name from enumNew
 * and removes what it created.
 */
package nornedor.JCP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;

import nornedor.token.Rutoken;

import org.junit.Before;
import org.junit.Test;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.pref.JCPPref;

/*
 * Key containers through RutokenStore, RutokenContainerReader, nativeWinJavaReader and the stand-in token
 */
public class RutokenStoreTest
{
    private static final char[] PIN = "12345678".toCharArray();

    private RutokenStore m_store;

    @Before
    public void chooseReader()
    {
        // Set before the store exists; getToken reads this name when it connects.
        new JCPPref(RutokenPage.class).put(RutokenPage.KEY_RUTOKEN_READERNAME, "Aktiv Co. ruToken 00 00");
        m_store = new RutokenStore();
    }

    @Test
    public void storeFindReadRemove() throws Exception
    {
        String name = (String)m_store.enumNew().nextElement();
        byte[] first = "first file of the container".getBytes();
        byte[] second = new byte[700];
        // A repeating pattern, for example byte 1 is 31 and byte 9 is (byte)279, which is 23.
        for(int i = 0; i < second.length; i++) second[i] = (byte)(i * 31);

        ContainerReaderInterface writer = m_store.open(name, true);
        assertTrue(writer.login(PIN));
        writer.storeFile(0, first, true);
        writer.storeFile(1, second, true);
        writer.close();
        // Once closed, the name shows as existing and is no longer offered as new, since enumNew
        // subtracts enumExisting.
        assertTrue(Collections.list(m_store.enumExisting()).contains(name));
        assertFalse(Collections.list(m_store.enumNew()).contains(name));

        ContainerReaderInterface reader = m_store.open(name, false);
        reader.login(PIN);
        // The reads that follow show that building another reader in between leaves this reader's
        // state intact.
        new RutokenContainerReader(new Rutoken(), m_store, "1000/1003/"); // a reader of another token
        assertEquals(second.length, reader.fileSize(1));
        // A length of -1 returns the whole file, which is checked against what was written.
        assertArrayEquals(first, reader.readFile(0, 0, -1));
        assertArrayEquals(second, reader.readFile(1, 0, reader.fileSize(1)));
        reader.removeFile(0);
        reader.removeFile(1);
        // Both files are removed before the folder; afterwards enumExisting no longer lists the
        // name.
        reader.removeFolder();
        assertFalse(Collections.list(m_store.enumExisting()).contains(name));
    }

    @Test
    public void loginAndReadErrors() throws Exception
    {
        ContainerReaderInterface reader = m_store.open((String)m_store.enumNew().nextElement(), false);
        // An empty PIN and a wrong eight-digit PIN must both raise UnrecoverableKeyException with
        // the message "Invalid password".
        char[][] wrong = { new char[0], "00000000".toCharArray() };
        for(int i = 0; i < wrong.length; i++)
        {
            try
            {
                reader.login(wrong[i]);
                fail("a wrong PIN is refused");
            }
            catch(UnrecoverableKeyException e) { assertEquals("Invalid password", e.getMessage()); }
        }
        reader.login(PIN);
        try
        {
            // Nothing was ever stored in this container, so reading file 0 after a good login
            // gives FileNotFoundException.
            reader.readFile(0, 0, 16);
            fail("the container has no file 0");
        }
        catch(FileNotFoundException expected) {}
        reader.close();
    }

    @Test
    public void storeEmptyFileFails() throws Exception
    {
        String name = (String)m_store.enumNew().nextElement();
        ContainerReaderInterface writer = m_store.open(name, true);
        writer.login(PIN);
        try
        {
            // The finally block removes the file and folder whether or not the store failed, so
            // the name is free again for the last assertion.
            writer.storeFile(0, new byte[0], true);
            fail("an empty file is refused");
        }
        catch(IOException e) { assertEquals("Error during writing to file", e.getMessage()); }
        finally
        {
            writer.removeFile(0);
            writer.removeFolder();
        }
        assertFalse(Collections.list(m_store.enumExisting()).contains(name));
    }
}
