/*
 * Supplies JCP with key containers kept on one token. Every call shares a single Rutoken, created
 * lazily and connected over PC/SC to the reader named by RutokenPage.getReaderName(). open hands
 * out a RutokenContainerReader rooted at the token's cryptoProRootPath. enumExisting lists the
 * folders under that root, and enumNew offers the jcpFoldersNames entries that are not yet
 * present.
 */
package nornedor.JCP;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import nornedor.reader.Response;
import nornedor.readerImpl.nativeWinJavaReader;
import nornedor.token.Rutoken;
import nornedor.token.RutokenBase;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

/**
 * The key store that JCP loads: the key containers on the token in the reader chosen on the Rutoken page.
 */
public class RutokenStore implements MediaInterface
{
    /**
     * Only getToken reads or writes this field, under its lock; it is built on first use and
     * reconnected whenever getConnectState reports false.
     */
    private Rutoken m_token = null;

    private synchronized Rutoken getToken() throws IOException
    {
        // Other failures are rethrown as IOException carrying only their message, which matches
        // what the callers declare.
        try
        {
            if(m_token == null)
            {
                m_token = new Rutoken();
                m_token.setReader(new nativeWinJavaReader());
            }
            if(!m_token.getConnectState())
            {
                // The reader name is read again on every reconnect, so a choice changed on the
                // page takes effect from the next connection.
                Response rsp = m_token.connectPCSC(RutokenPage.getReaderName(), null);
                if(!rsp.isSuccess()) throw new IOException("Reader connection error");
            }
            return m_token;
        }
        catch(IOException ioe) { throw ioe; }
        catch(Exception e) { throw new IOException(e.getMessage()); }
    }

    public ContainerReaderInterface open(String folder, boolean create) throws IOException
    {
        Rutoken token = getToken();
        RutokenContainerReader reader = new RutokenContainerReader(token, this, token.cryptoProRootPath);
        // The caller sets the reader's folder state directly after construction: the short folder
        // name, the opened flag, and whether creation was asked for.
        reader.m_folderShort = folder;
        reader.m_folderOpened = true;
        reader.m_folderCreateRequestExist = create;
        return reader;
    }

    public Enumeration enumExisting() throws IOException
    {
        Rutoken token = getToken();
        LinkedList folders = new LinkedList();
        try
        {
            // Only an exception stops the listing here; the response is cleared without its status
            // being checked, and folders holds whatever names were added.
            Response rsp = token.getListSelectNestedRecursive(token.cryptoProRootPath, folders, true, 0);
            rsp.clear();
        }
        catch(Exception e) { throw new IOException(e.getMessage()); }
        return Collections.enumeration(folders);
    }

    public Enumeration enumNew() throws IOException
    {
        // Each call reads the token again through enumExisting. The result keeps the order of
        // jcpFoldersNames, minus the names in use.
        List used = Collections.list(enumExisting());
        Vector names = new Vector();
        for(int i = 0; i < RutokenBase.jcpFoldersNames.length; i++)
        {
            if(!used.contains(RutokenBase.jcpFoldersNames[i])) names.add(RutokenBase.jcpFoldersNames[i]);
        }
        return names.elements();
    }
}
