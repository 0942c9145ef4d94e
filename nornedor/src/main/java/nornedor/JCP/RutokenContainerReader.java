/*
 * Adapts a Rutoken device, reached through a RutokenBase, to the CryptoPro JCP container-reader
 * interface. A key container maps to a folder on the token, and its numbered files map to token
 * files. Each file operation builds its path as root, then short folder name, then "/", then a hex
 * name that convertFileNum derives from the file number. It then issues the matching RutokenBase
 * call and turns the status word into IOException, FileNotFoundException or
 * UnrecoverableKeyException. The methods share the folder names, the opened and pending-create
 * flags and the login flag; storeFile creates a pending folder first, and close and removeFolder
 * reset the flags and log out after a successful login.
 */
package nornedor.JCP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Date;

import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.reader.rtUtil;
import nornedor.token.RutokenBase;

import ru.CryptoPro.JCP.KeyStore.ContainerReaderInterface;
import ru.CryptoPro.JCP.KeyStore.MediaInterface;

public final class RutokenContainerReader implements ContainerReaderInterface
{
    /**
     * Token access object; every device command in this class goes through it, and it is set by
     * the constructor via setReader.
     */
    private RutokenBase m_fs = null;
    private MediaInterface m_media = null;

    /**
     * Short container folder name, appended to m_folderRoot for paths and also parsed as a hex
     * number by convertFileNum.
     */
    protected String m_folderShort = null;
    protected String m_folderRoot = null;
    /**
     * createRequestedFolder only acts when both this flag and m_folderCreateRequestExist are true;
     * close clears both.
     */
    protected boolean m_folderOpened = false;
    protected boolean m_folderCreateRequestExist = false;

    /**
     * Set only after a successful login, so that close calls Logout at most once per login.
     */
    protected boolean m_login = false;
    
    public RutokenContainerReader(RutokenBase rb, MediaInterface media, String folderRoot) { m_media = media; m_folderOpened = false; m_folderCreateRequestExist = false; m_folderShort = null; m_folderRoot = folderRoot; m_login = false; setReader(rb); }
    
    private void createRequestedFolder() throws IOException, Exception
    {
        // Returns early unless a folder is open and its creation is still pending, so repeated
        // storeFile calls create the folder at most once.
        if(!m_folderOpened || !m_folderCreateRequestExist) return;
        
        Response rsp = null;
        
        try
        {
	        String path = new StringBuffer().append(m_folderRoot).append(m_folderShort).toString();
	        rsp = m_fs.createFile(path, 0, true, true);
	        
	        // The pending request is cleared before the status check, so a failed creation is not
	        // retried by the next storeFile; instead m_folderOpened is dropped.
	        m_folderCreateRequestExist = false;
	    
	        // A folder that already exists counts as success.
	        if(!(rsp.isSuccess() || rsp.getSW() == RutokenBase.errFileAlreadyExist))
	        {
	        	m_folderOpened = false;
	        	
	            // errNoRigths becomes "Access deny"; every other failure becomes "Unexpected
	            // Error".
	            if(rsp.getSW() == RutokenBase.errNoRigths) throw new IOException("Access deny");
	            
	            throw new IOException("Unexpected Error");
	        }
        }
        finally { if(rsp != null) rsp.clear(); }
    }

    
    /**
     * Derives a token file id from the folder id by parsing the checked folder name as a hex short
     * and adding fileNum + 1. For example, folder "1000" with fileNum 0 gives 0x1001, and with
     * fileNum 2 gives 0x1003. The sum is cast to short, so it wraps past 0x7FFF, and a non-hex
     * name throws NumberFormatException.
     */
    private short convertFileNum(String folder, int fileNum) throws Exception
    {
        short num = 0;
        
        num = Short.parseShort(rtUtil.checkPath(folder), 16);
        return (short)(num + (fileNum + 1));
    }

    protected synchronized void setReader(RutokenBase fs) { m_fs = fs; }
    
    protected synchronized void setMedia(MediaInterface media) { m_media = media; }

    public void close()
    {
        try 
        { 
            m_folderOpened = false; 
            m_folderCreateRequestExist = false;
            
            // m_login is cleared before Logout, so a Logout failure, swallowed below, still leaves
            // the reader marked as logged out.
            if(m_login)
            {
	            m_login = false;
	            m_fs.Logout();
            }
        }
        catch(Exception iOE) {}
    }

    public int fileSize(int fileNum) throws IOException
    {
        Response rsp = null;

        try
        {
	        // The size comes from selecting the file: the body-size TLV with tag 0x80 is read in
	        // the byte order that the token object declares.
	        String name = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
	        String path = new StringBuffer().append(m_folderRoot).append(m_folderShort).append("/").append(name).toString();
	
	        rsp = m_fs.selectFile(path);
	        
	        if(!rsp.isSuccess()) throw new IOException("Error file size");
	
	        return rsp.getTLVShort(Response.TAG_FILEBODYSIZE_0x80, m_fs.TAG_FILE_LEN_0x80_ByteOrder);
        }
        catch(IOException ioe) { throw ioe; }
        catch(Exception e) { throw new IOException("Unexpected error"); }
        finally { if(rsp != null) rsp.clear(); }
    }

    public String folder() { return m_folderShort; }

    /**
     * No creation date is kept, so this always returns null.
     */
    public Date getCreationDate() throws IOException { return null; }

    public MediaInterface getMedia() { return m_media; }

    public boolean login(char[] pass) throws IOException, UnrecoverableKeyException
    {
    	// A null or empty password is rejected before any token command is sent.
    	if((pass == null) || (pass.length == 0)) throw new UnrecoverableKeyException("Invalid password");
    	
        try
        {
            Response rsp = m_fs.Login(pass, Owner.USER);
            
            if(!rsp.isSuccess())
            {
                // Any failed login, whether or not its status is the authentication-failure code,
                // surfaces as UnrecoverableKeyException; other exceptions become IOException.
                if((rsp.getSW() & ~0xFF) == RutokenBase.errUnsuccessfulAuth)
                    throw new UnrecoverableKeyException("Invalid password");
                
                throw new UnrecoverableKeyException("Invalid password");
            }

            m_login = true;
        }
        catch (UnrecoverableKeyException urke) { throw urke; }
        catch(Exception e) { throw new IOException("Unexpected error"); }
        
        return true;
    }

    public byte[] readFile(int fileNum, int offset, int len) throws IOException
    {
        Response rsp = null;
        
        try
        {
	        byte[] buf = null;
	        
	        String name = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
	        String path = new StringBuffer().append(m_folderRoot).append(m_folderShort).append("/").append(name).toString();
	
	        // A len of -1 means read the whole file: its size is fetched by selecting it first,
	        // and that response is cleared before the read.
	        if(len == -1)
	        {
	            rsp = m_fs.selectFile(path);
	        
	            if(!rsp.isSuccess()) throw new IOException("Error during get file size");
	
	            len = rsp.getTLVShort(Response.TAG_FILEBODYSIZE_0x80, m_fs.TAG_FILE_LEN_0x80_ByteOrder);
	            rsp.clear();
	        }
	        
	        // The buffer is sized exactly len, and the token read fills it starting at offset
	        // within the file; a negative len other than -1 fails and is reported as "Unexpected
	        // error".
	        buf = new byte[len];
	        rsp = m_fs.readFile(path, offset, buf, len);
	        
	        if(!rsp.isSuccess())
	        {
	            // A missing file is reported as FileNotFoundException, so callers can tell an
	            // absent file from a failed read.
	            if(rsp.getSW() == RutokenBase.errFileNotFound)
	                throw new FileNotFoundException();
	
	            throw new IOException("Error during read file");
	        }
	        
	        return buf;
        }
        catch(FileNotFoundException fnfe) { throw fnfe; }
        catch(IOException ioe) { throw ioe; }
        catch(Exception e) { throw new IOException("Unexpected error"); }
        finally { if(rsp != null) rsp.clear(); }
    }

    public void removeFile(int fileNum) throws IOException
    {
        try
        {
	        String name = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
	        String path = new StringBuffer().append(m_folderRoot).append(m_folderShort).append("/").append(name).toString();
	        Response rsp = m_fs.deleteFile(path, false);
	
	        // Deleting a file that is already absent is not an error.
	        if(!rsp.isSuccess() && rsp.getSW() != RutokenBase.errFileNotFound)
	            throw new IOException("Error during deleting file");
        }
        catch(IOException ioe) { throw ioe; }
        catch(Exception e) { throw new IOException("Unexpected error"); }
    }

    public void removeFolder() throws IOException
    {
    	Response rsp = null;
    	
        try
        {
            String path = new StringBuffer().append(m_folderRoot).append(m_folderShort).toString();
            rsp = m_fs.deleteFile(path, false);

            // Success, a missing folder and a no-rights status all end quietly.
            if(rsp.isSuccess() || rsp.getSW() == RutokenBase.errFileNotFound || rsp.getSW() == RutokenBase.errNoRigths) return;
            
            throw new IOException("Error during deleting folder");
        }
        catch(IOException ioe) { throw ioe; }
        catch(Exception e) { throw new IOException("Unexpected error"); }
        finally 
        { 
        	// close runs whether or not the deletion succeeded, resetting the folder flags and
        	// logging out.
        	close(); 
        }
    }

    public void storeFile(int fileNum, byte[] data, boolean flag) throws IOException
    {
    	Response rsp = null;
        try
        {
            // Any pending folder must exist before a file can be created inside it.
            createRequestedFolder();
            int len = data.length;
            
            String name = rtUtil.toHexString(convertFileNum(m_folderShort, fileNum));
            String path = new StringBuffer().append(m_folderRoot).append(m_folderShort).append("/").append(name).toString();

            // The file is created with the data's length; flag is passed through as the last
            // createFile argument.
            rsp = m_fs.createFile(path, len, false, flag);

            // An existing file is overwritten from offset 0 with the full data rather than
            // appended to.
            if(rsp.isSuccess() || rsp.getSW() == RutokenBase.errFileAlreadyExist)
            {
                rsp = m_fs.writeFile(path, 0, data, len);
                
                if(!rsp.isSuccess()) throw new IOException("Error during writing to file");
                return;
            }
            
            throw new IOException("Error during create file");
        }
        catch(IOException ioe) { throw ioe; }
        catch(Exception e) { throw new IOException("Unexpected error"); }
        finally { if(rsp != null) rsp.clear(); }
    }
}
