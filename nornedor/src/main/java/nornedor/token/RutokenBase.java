package nornedor.token;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import nornedor.reader.IJavaReader;
import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.reader.rtUtil;

/**
 * Базовый класс для взаимодействия с токенами
 */

public abstract class RutokenBase
{
	/**
	 * Folder IDs are written as four lowercase hex digits, the form rtUtil.toHexString gives and
	 * rtUtil.checkPath requires of every path part.
	 */
	public static final String[] jcpFoldersNames = { "0a00", "0b00", "0c00", "0d00", "0e00", "0f00",
			                                         "1000", "1100", "1200", "1300", "1400", "1500",
			                                         "1600", "1700", "1800" };

	public static final String folderSeparator = "/";
	public static final short errNoRigths = 0x6982;
	public static final short errFileAlreadyExist = 0x6A89;
	/**
	 * Besides meaning "not found", this status ends the listing of a folder in the recursive walks
	 * below.
	 */
	public static final short errFileNotFound = 0x6A82;
	public static final short errUnsuccessfulAuth = 0x6300;
	public static final short errWrongInput = 0x6A80;

	/// <summary>
	/// Интерфейс связи с ридером
	/// </summary>
	protected IJavaReader reader = null;

	/// <summary>
	/// Порядок следования байтов общий
	/// </summary>
	protected ByteOrder mainTokenByteOrder = ByteOrder.LITTLE_ENDIAN;
	
	/// <summary>
	/// Порядок следования байтов при выборе каталога
	/// </summary>
	protected ByteOrder selectFolderIDByteOrder = ByteOrder.LITTLE_ENDIAN;

	/// <summary>
    /// Порядок следования байтов для типов сообщений DECSR тега в файловой системе
	/// </summary>
	public ByteOrder TAG_DECSR_0x82_ByteOrder;

	/// <summary>
    /// Порядок следования байтов для типов сообщений ID тега в файловой системе
	/// </summary>
	public ByteOrder TAG_FILE_ID_0x83_ByteOrder;

	/// <summary>
    /// Порядок следования байтов для типов сообщений LEN тега в файловой системе
	/// </summary>
	public ByteOrder TAG_FILE_LEN_0x80_ByteOrder;

	/// <summary>
	/// Состояние входа. 
	/// true  - выполнен вход
	/// false - не выполнен вход  
	/// </summary>
	protected boolean isLoggedIn = false;

	/// <summary>
	/// Состояние подключения. 
	/// true  - выполнено
	/// false - не выполнено  
	/// </summary>
	private boolean isConnected = false;
	
	/*
	 * Путь декад до папки с сертами Крипто Про
	 */
	public String cryptoProRootPath;

    /**
     * Конструктор по умолчанию.
     *
     */
    public RutokenBase()
    {
        // This constructor leaves no reader, so setReader must be called before connectPCSC, which
        // calls the reader without a null check.
        reader = null;
        mainTokenByteOrder = ByteOrder.LITTLE_ENDIAN;        
        isLoggedIn = false;
        isConnected = false;
    }

	/**
     * Конструктор с указанием имени класса интерфейса связи с ридером
     * Создаёт RutokenBase с загрузцикм связаного с ним IJavaReader
     * @param _ReaderClassName Полное имя класса ридера
     */
	public RutokenBase(String _ReaderClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // The reader class is looked up through the system class loader, so it must be on the
        // application class path.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class clazz;
    	try
        {    		
            clazz = cl.loadClass(_ReaderClassName);
            reader = (IJavaReader)clazz.newInstance();
        }
        catch (ClassNotFoundException exp)
        {
            throw exp;
        }

        mainTokenByteOrder = ByteOrder.LITTLE_ENDIAN;
        isLoggedIn = false;
        isConnected = false;
    }	

	/**
     * Конструктор с готовым интерфейсом связи с ридером
     * @param _IJavaReader интерфейс связи с ридером
     */
	public RutokenBase(IJavaReader _IJavaReader)
	{
		// No constructor sets the three TAG_* byte orders, so a subclass must set them before any
		// walk reads TLV values with them.
		reader = _IJavaReader;
	}

    /**
     * The connection flag is not touched; getConnectState asks the reader itself.
     */
    synchronized public void setReader(IJavaReader _IJavaReader)
	{
		if (reader != _IJavaReader)
		{
			reader = _IJavaReader;
		}
	}

    synchronized public Response connectPCSC(String readerName, String protocol) throws Exception
	{
		// A second connect first drops the old connection, logging out if logged in.
		if (isConnected)
        {
			disconnectPCSC(true);
		}

		if (readerName == null)
		{
			// A null name or protocol falls back to these defaults, so callers may pass null for
			// either.
			readerName = "Aktiv Co. ruToken 0";
		}

        if (protocol == null)
		{
			protocol = "T=0";
		}

		Response respAns = reader.ConnectPCSC(readerName, protocol, null);
		if (respAns.isSuccess())
	    {
	        isConnected = true;
	    }

	    return respAns;
    }

	public boolean getConnectState()
	{
	    // Answers from the reader, not from isConnected, and gives false while no reader is set.
	    return reader == null ? false : reader.getConnectState();
	}

	/*
	 * Отключение от ридера, при isLogOut и выполненном входе сначала выполняется выход
	 */
	synchronized public Response disconnectPCSC(boolean isLogOut)  throws Exception
	{
		if (isLogOut == true)
	    {
	        // isLoggedIn is only read here, so Logout is sent only if the subclass has set that
	        // flag.
	        if (isLoggedIn)
	            Logout();
	    }
	    
		Response respAns = reader.DisconnectPCSC();
		// The flag is read back from the reader, so a failed disconnect leaves it true.
		isConnected = reader.getConnectState();

		return respAns;
	}

	public abstract Response selectFile(String rtFilePath) throws Exception;

	/*
	 * <param name="rtTokenPIN">Пин-код для входа в токен</param>
	 * <param name="owner">Владелец PIN-кода: User/Admin</param>
	 * <returns>Ответ токена на команду входа</returns>
	 */
	public abstract Response Login(char[] rtTokenPIN, Owner owner) throws Exception;

	public abstract Response Logout() throws Exception;

	protected abstract Response selectNext() throws Exception;

	protected abstract Response selectNext(short rtFileID) throws Exception;

	protected abstract Response selectParent() throws Exception;

	/*
	 * Рекурсивный обход каталогов начиная с текущего; дескриптор 0x38 означает каталог
	 */
	protected Response selectRecursive(String rtFolderPath) throws Exception
	{
		Response answerCmd;
		short rtFileId;
		// selectNext() gives the first entry of the current folder and selectNext(id) the entry
		// after id; the loop ends at the first failing status.
		for (answerCmd = selectNext(); answerCmd.isSuccess(); answerCmd = selectNext(rtFileId))
		{
			short rtFileDescr = answerCmd.getTLVShort(FcpConst.RT_FCP_DESCR, TAG_DECSR_0x82_ByteOrder);
			rtFileId = answerCmd.getTLVShort(FcpConst.RT_FCP_FILE_ID, TAG_FILE_ID_0x83_ByteOrder);
			if (rtFileDescr == 0x38)
			{
				// Each level adds five characters, "xxxx/". For example "1000/" becomes
				// "1000/0a00/", and cutting five gives "1000/" again.
				String rtSubFolderPath = rtFolderPath + rtUtil.toHexString(rtFileId) + '/';
				selectRecursive(rtSubFolderPath);
				if (rtSubFolderPath.length() > 5)
				{
					rtFolderPath = rtSubFolderPath.substring(0, rtSubFolderPath.length() - 5);
				}
				else
				{
					// Only an empty starting path makes the length exactly 5; then only the slash
					// is cut.
					rtFolderPath = rtSubFolderPath.substring(0, rtSubFolderPath.length() - 1);
				}
			}
		}

		// 0x6A82 means the folder is exhausted, so the walk steps back to the parent. The caller's
		// selectNext(rtFileId) then continues after this subfolder. Any other failing status is
		// returned without stepping back.
		if (answerCmd.getSW() == errFileNotFound)
		{
			answerCmd = selectParent();
			if (!answerCmd.isSuccess())
			{
				throw new IOException("[selectRecursive] PARENT NOT FOUND!");
			}
		}

		return answerCmd;
	}

	/*
	 * Рекурсивное составление списка файлов и каталогов текущего каталога.
	 * onlyFolders - в список попадают только каталоги, onlyNames - только имена без пути,
	 * level - оставшаяся глубина вложенности (null - без ограничения)
	 */
	protected Response getListSelectRecursive(String rtFolderPath, List fileList, boolean onlyFolders, boolean onlyNames, NestedLevel level)
			throws Exception
	{
		Response answerCmd = selectNext();
		while (answerCmd.isSuccess())
		{
			short rtFileDescr = answerCmd.getTLVShort(FcpConst.RT_FCP_DESCR, TAG_DECSR_0x82_ByteOrder);
			short rtFileId = answerCmd.getTLVShort(FcpConst.RT_FCP_FILE_ID, TAG_FILE_ID_0x83_ByteOrder);
			if (rtFileDescr == 0x38)
			{
				// пустой каталог пропускается
				if (selectNext().getSW() == errFileNotFound)
				{
					selectParent();
					answerCmd = selectNext(rtFileId);
					continue;
				}

				rtFolderPath = rtFolderPath + rtUtil.toHexString(rtFileId) + '/';
				if (onlyNames)
				{
					fileList.add(rtUtil.toHexString(rtFileId));
				}
				else
				{
					fileList.add(rtFolderPath);
				}

				// Depth 0 lists the folder but does not enter it, so the walk steps straight back
				// to the parent.
				if (level != null && level.level == 0)
				{
					if (!selectParent().isSuccess())
					{
						throw new Exception("[getListSelectRecursive] PARENT NOT FOUND!\n");
					}
					if (rtFolderPath.length() > 5)
					{
						rtFolderPath = rtFolderPath.substring(0, rtFolderPath.length() - 5);
					}
				}
				else
				{
					if (level != null)
					{
						// The counter is shared by the whole walk, so it is restored after the
						// call to give the siblings the same depth.
						level.level--;
					}
					getListSelectRecursive(rtFolderPath, fileList, onlyFolders, onlyNames, level);
					if (level != null)
					{
						level.level++;
					}
					if (rtFolderPath.length() > 5)
					{
						rtFolderPath = rtFolderPath.substring(0, rtFolderPath.length() - 5);
					}
					else
					{
						rtFolderPath = rtFolderPath.substring(0, rtFolderPath.length() - 1);
					}
				}
			}
			else if (!onlyFolders && onlyNames)
			{
				fileList.add(rtUtil.toHexString(rtFileId));
			}
			else if (!onlyFolders && !onlyNames)
			{
				fileList.add(rtFolderPath + rtUtil.toHexString(rtFileId));
			}
			answerCmd = selectNext(rtFileId);
		}

		if (answerCmd.getSW() == errFileNotFound)
		{
			answerCmd = selectParent();
			if (!answerCmd.isSuccess())
			{
				throw new Exception("[getListSelectRecursive] PARENT NOT FOUND!\n");
			}
		}

		return answerCmd;
	}

	/*
	 * Список вложенных каталогов указанного каталога с ограничением глубины nestedLevel
	 */
	public Response getListSelectNestedRecursive(String rtFolderPath, LinkedList fileList, boolean onlyNames, int nestedLevel) throws Exception
	{
		try
		{
			// Holds the reader for the whole walk; the finally block releases it also on the early
			// return and on exceptions.
			reader.beginExclusive();
			NestedLevel level = new NestedLevel(nestedLevel);
			// Example: "/1000/1003/" becomes "1000/1003/". checkPath throws on a part that is not
			// four hex digits, before any command is sent.
			String rtCheckFolderPath = rtUtil.checkPath(rtFolderPath) + '/';
			Response answerCmd = selectFile(rtFolderPath);
			if (!answerCmd.isSuccess())
			{
				// A folder that cannot be selected leaves fileList untouched and returns the
				// token's status, such as 0x6A82.
				return answerCmd;
			}
			// Only folders are listed here; a nestedLevel of 0 gives just the direct subfolders.
			return getListSelectRecursive(rtCheckFolderPath, fileList, true, onlyNames, level);
		}
		finally
		{
			reader.endExclusive();
		}
	}

	public abstract Response createFile(String rtFilePath, int rtFileSize, boolean typeDir, boolean secured) throws Exception;

	public abstract Response deleteFile(String rtFilePath, boolean typeDir) throws Exception;

	public abstract Response writeFile(String rtFilePath, int startPosition, byte[] bufferData, int bufferSize) throws Exception;

	public abstract Response readFile(String rtFilePath, int startPosition, byte[] bufferData, int bufferSize) throws Exception;

	public abstract int getFreeMemory() throws Exception;

	public abstract int getSerialNumber() throws Exception;

	/**
	 * Tags inside the GET_FCP answer, which begins with RT_FCP_TAG; answers that begin otherwise
	 * yield no TLV values.
	 */
	protected static class FcpConst
	{
		/**
		 * Тег ответа команды GET_FCP </br>
		 * Значение: 0x62
		 */
		public final static byte RT_FCP_TAG = (byte)0x62;

		/**
		 * Код размера файла в ответе GET_FCP </br>
		 * Значение: 0x80
		 */
		public final static byte RT_FCP_FILE_LEN = (byte)0x80;

		/**
		 * Код байта описателя в ответе GET_FCP </br>
		 * Значение: 0x82
		 */
		public final static byte RT_FCP_DESCR= (byte)0x82;

		/**
		 * Код ID файла в ответе GET_FCP </br>
		 * Значение: 0x83
		 */
		public final static byte RT_FCP_FILE_ID = (byte)0x83;

		/**
		 * Код данных секюрити атрибутов в ответе GET_FCP </br>
		 * Значение: 0x86
		 */
		public static final byte RT_FCP_SEC_ATTR = (byte)0x86;
	}

	/*
	 * Оставшаяся глубина вложенности при обходе каталогов
	 */
	class NestedLevel
	{
		/**
		 * A mutable holder, so every level of the recursion changes one shared counter.
		 */
		public int level = 0;

		public NestedLevel(int level)
		{
			this.level = level;
		}
	}
}
