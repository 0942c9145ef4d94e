/*
 * Rutoken implements the abstract token operations of RutokenBase by building raw command APDUs as
 * byte arrays and sending them through the inherited reader with mainTokenByteOrder. File
 * operations first turn the path into IDs with rtUtil and make the target file or its parent
 * folder current. They then send a create, delete, read or write command, and reads and writes are
 * split into blocks of at most 255 bytes. Most multi-command operations run between
 * reader.beginExclusive and reader.endExclusive, with endExclusive in a finally block. Login and
 * Logout keep the inherited isLoggedIn flag up to date, and the selectNext and selectParent
 * commands drive the folder traversal in RutokenBase.
 */
package nornedor.token;

import java.nio.ByteOrder;

import nornedor.reader.APDU;
import nornedor.reader.Owner;
import nornedor.reader.Response;
import nornedor.reader.rtUtil;

public class Rutoken extends RutokenBase
{
	/*
	 * Конструктор. Вызывает конструктор базового класса RutokenBase
	 */
	public Rutoken()
	{
		// The base constructor leaves reader null, so a reader must be supplied through setReader
		// before any command here is sent.
		super();

		// General commands and file IDs use big-endian order, while the FCP descriptor value (tag
		// 0x82) is little-endian; createFile writes and the base traversal reads these fields with
		// these orders.
		mainTokenByteOrder = ByteOrder.BIG_ENDIAN;
		selectFolderIDByteOrder = ByteOrder.LITTLE_ENDIAN;
		TAG_DECSR_0x82_ByteOrder = ByteOrder.LITTLE_ENDIAN;
		TAG_FILE_ID_0x83_ByteOrder = ByteOrder.BIG_ENDIAN;
		TAG_FILE_LEN_0x80_ByteOrder = ByteOrder.BIG_ENDIAN;
		
		cryptoProRootPath = "1000/1003/";
	}

	/*
	 * Выбор файла или каталога по пути, пустой путь выбирает корень 3f00
	 */
	public Response selectFile(String rtFilePath) throws Exception
	{
		// An empty path gives an empty result, which falls back to the root ID 3f00 with P1 0x00
		// instead of 0x08.
		byte[]  rtFileBytePath = rtUtil.preparePath(rtFilePath, mainTokenByteOrder);
		boolean isEmptyPath = false;
		
		if (rtFileBytePath.length == 0)
		{
			isEmptyPath = true;
			rtFileBytePath = rtUtil.preparePath("3f00", mainTokenByteOrder);
		}

		// Layout is CLA 00, INS A4, P1, P2 04, Lc, path bytes, Le FF; the 6 extra bytes are the
		// four header bytes, Lc and Le, so a 4-byte path gives a 10-byte command.
		byte arrSelectFile[] = new byte[6 + rtFileBytePath.length];
		arrSelectFile[0] = 0x00;
		arrSelectFile[1] = (byte)0xa4;
		arrSelectFile[2] = (byte)(isEmptyPath == false ? 0x08 : 0x00);
		arrSelectFile[3] = 0x04;
		arrSelectFile[4] = (byte)(rtFileBytePath.length);

		System.arraycopy(rtFileBytePath, 0, arrSelectFile, 5, rtFileBytePath.length);
		arrSelectFile[5 + rtFileBytePath.length] = (byte)(0xff);
		APDU APDUSelectFile = new APDU(arrSelectFile);
		
		return reader.SendAPDU(APDUSelectFile, mainTokenByteOrder);
	}

	/*
	 * Выбор первого файла в текущем каталоге
	 */
	protected Response selectNext() throws Exception
	{
		// No data field; the base traversal starts each folder with this call and stops when the
		// token answers errFileNotFound (6A82).
		byte arrNextFile[] = {0x00, 0x00, 0x00, 0x00, 0x00};
		arrNextFile[0] = 0x00;
		arrNextFile[1] = (byte)0xa4;
		arrNextFile[2] = 0x00;
		arrNextFile[3] = 0x04;
		arrNextFile[4] = (byte)0xff;
		APDU APDUNextFile = new APDU(arrNextFile);
		
		return reader.SendAPDU(APDUNextFile, mainTokenByteOrder);
	}

	/*
	 * Выбор файла, следующего за файлом с указанным ID
	 */
	protected Response selectNext(short rtFileID) throws Exception
	{
		// P2 06 with a 2-byte data field carrying the current file ID, split by rtUtil in
		// mainTokenByteOrder.
		byte arrNextFile[] = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		arrNextFile[0] = 0x00;
		arrNextFile[1] = (byte)0xa4;
		arrNextFile[2] = 0x00;
		arrNextFile[3] = 0x06;
		arrNextFile[4] = (byte)0x02;
		arrNextFile[5] = rtUtil.getHiByte(rtFileID, mainTokenByteOrder);
		arrNextFile[6] = rtUtil.getLoByte(rtFileID, mainTokenByteOrder);
		arrNextFile[7] = (byte)0xff;
		APDU APDUNextFile = new APDU(arrNextFile);
		
		return reader.SendAPDU(APDUNextFile, mainTokenByteOrder);
	}

	/*
	 * Выбор родительского каталога
	 */
	protected Response selectParent() throws Exception
	{
		// P1 03 selects the parent; the traversal uses it to climb back once a folder's entries
		// are exhausted.
		byte arrParentFile[] = {0x00, 0x00, 0x00, 0x00, 0x00};
		arrParentFile[0] = 0x00;
		arrParentFile[1] = (byte)0xa4;
		arrParentFile[2] = (byte)0x03;
		arrParentFile[3] = 0x04;
		arrParentFile[4] = (byte)0xff;
		APDU APDUParentFile = new APDU(arrParentFile);
		
		return reader.SendAPDU(APDUParentFile, mainTokenByteOrder);
	}

	/*
	 * Создание файла или каталога (typeDir) по указанному пути
	 */
	public Response createFile(String rtFilePath, int rtFileSize, boolean typeDir, boolean secured) throws Exception
	{
		try
		{
			// Access bytes inside tag 0x86: files with secured set and all folders use read 0x43
			// and write 0x02, a file without secured uses 0x42 and 0x00, and the admin byte is
			// 0xFF for folders and 0x02 for files.
			int rtMFileRead = 0x43;
			int rtMFileWrite = 0x02;
			int rtMFileAdmin = typeDir ? 0xFF : 0x02;
			int rtFileDescr;

			if (!secured && !typeDir)
			{
				rtMFileRead = 0x42;
				rtMFileWrite = 0x00;
			}

			// Folders get size 0 and descriptor 0x38, the value the base traversal tests to tell a
			// folder from a file with descriptor 0x01.
			if (typeDir)
			{
				rtFileSize = 0x00;
				rtFileDescr = 0x38;
			}
			else
			{
				rtFileDescr = 0x01;
			}

			String rtCheckRootFilePath = rtUtil.checkPath(rtFilePath);
			short rtFileId = rtUtil.path2Id(rtCheckRootFilePath);
			// Tag 0x62 with length 0x1d = 29: three 4-byte TLVs (82, 80, 83) give 12, plus tag 86
			// with its length byte and 15 value bytes gives 17; the whole array is 31 bytes, so Lc
			// is 31 and the command is 36 bytes.
			byte arrFileProperties[] =
			{
				FcpConst.RT_FCP_TAG,
				(byte)0x1d,
				FcpConst.RT_FCP_DESCR,
				(byte)0x02,	rtUtil.getHiByte(rtFileDescr, TAG_DECSR_0x82_ByteOrder), rtUtil.getLoByte(rtFileDescr, TAG_DECSR_0x82_ByteOrder),	//82 - Dir / File
				FcpConst.RT_FCP_FILE_LEN,
				(byte)0x02, rtUtil.getHiByte(rtFileSize, TAG_FILE_LEN_0x80_ByteOrder), rtUtil.getLoByte(rtFileSize, TAG_FILE_LEN_0x80_ByteOrder),	//80 - File size
				FcpConst.RT_FCP_FILE_ID,
				(byte)0x02,	rtUtil.getHiByte(rtFileId, TAG_FILE_ID_0x83_ByteOrder), rtUtil.getLoByte(rtFileId, TAG_FILE_ID_0x83_ByteOrder),	//83 - File ID
				FcpConst.RT_FCP_SEC_ATTR,
				(byte)0x0f,	(byte)rtMFileRead, (byte)rtMFileWrite, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)rtMFileAdmin,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
			};
			byte arrCreateFile[] = new byte[5 + arrFileProperties.length];
			arrCreateFile[0] = (byte)0x00;
			arrCreateFile[1] = (byte)0xe0;
			arrCreateFile[2] = (byte)0x00;
			arrCreateFile[3] = (byte)0x00;
			arrCreateFile[4] = (byte)arrFileProperties.length;
			System.arraycopy(arrFileProperties, 0, arrCreateFile, 5, arrFileProperties.length);

			// The FCP carries only the new file's own ID, so its parent folder is selected first;
			// if that selection fails, its status is returned and no create command is sent.
			reader.beginExclusive();
			String rParent = rtUtil.checkPath(rtFilePath);
			Response answerCmd = selectFile(rtUtil.filePath2FolderPath(rParent));
			if (answerCmd.isSuccess())
			{
				APDU APDUCreateFile = new APDU(arrCreateFile);
				answerCmd = reader.SendAPDU(APDUCreateFile, mainTokenByteOrder);
			}

			return answerCmd;
		}
		finally
		{
			reader.endExclusive();
		}
	}

	/*
	 * Удаление файла или каталога по указанному пути
	 */
	public Response deleteFile(String rtFilePath, boolean typeDir) throws Exception
	{
		try
		{
			// DELETE FILE 00 E4 takes the 2-byte ID as data; here the ID uses mainTokenByteOrder,
			// while createFile uses TAG_FILE_ID_0x83_ByteOrder, and both are BIG_ENDIAN in this
			// class.
			byte arrDeleteFile[] = new byte[7];
			arrDeleteFile[0] = (byte)0x00;
			arrDeleteFile[1] = (byte)0xe4;
			arrDeleteFile[2] = (byte)0x00;
			arrDeleteFile[3] = (byte)0x00;
			arrDeleteFile[4] = (byte)0x02;
			String rtCheckRootFilePath = rtUtil.checkPath(rtFilePath);
			short rtFileId = rtUtil.path2Id(rtCheckRootFilePath);
			arrDeleteFile[5] = rtUtil.getHiByte(rtFileId, mainTokenByteOrder);
			arrDeleteFile[6] = rtUtil.getLoByte(rtFileId, mainTokenByteOrder);		

			// As in createFile, the file's folder must be current before the delete is sent.
			reader.beginExclusive();
			String rParent = rtUtil.checkPath(rtFilePath);
			Response answerCmd = selectFile(rtUtil.filePath2FolderPath(rParent));
			if (answerCmd.isSuccess())
			{
				APDU APDUDeleteFile = new APDU(arrDeleteFile);
				answerCmd = reader.SendAPDU(APDUDeleteFile, mainTokenByteOrder);
			}
			return answerCmd;
		}
		finally
		{
			reader.endExclusive();
		}
	}

	/*
	 * Запись bufferSize байт из начала bufferData в файл со смещения startPosition блоками до 255 байт
	 */
	public Response writeFile(String rtFilePath, int startPosition, byte[] bufferData, int bufferSize) throws Exception
	{
		int leftToWrite;
		int currentPosition;
		int writeBlockLen;

		try
		{
			// bufferSize must be positive and no larger than bufferData; otherwise errWrongInput
			// (6A80) is returned before any command is sent.
			if ((bufferData.length < bufferSize) || (bufferSize <= 0))
			{
				return new Response(errWrongInput);
			}

			reader.beginExclusive();
			Response answerCmd = selectFile(rtUtil.checkPath(rtFilePath));
			if (!answerCmd.isSuccess())
			{
				return answerCmd;
			}

			currentPosition = startPosition;
			leftToWrite = bufferSize;

			while (leftToWrite > 0)
			{
				// clear zeroes the body and the saved command of the previous response before the
				// reference is replaced.
				answerCmd.clear();
				// Lc is a single byte, so blocks are capped at 255; 600 bytes go as 255, 255 and
				// 90 at offsets start, start+255 and start+510.
				if (leftToWrite > 255)
				{
					writeBlockLen = 255;
				}
				else
				{
					writeBlockLen = leftToWrite;
				}

				byte arrWriteFileCommand[] = new byte[5 + writeBlockLen];
				arrWriteFileCommand[0] = 0x00;
				arrWriteFileCommand[1] = (byte)0xd6;
				// The offset is split into P1, masked to 7 bits, and P2, so it covers 0..0x7FFF;
				// offset 0x0123 gives P1 01 and P2 23.
				arrWriteFileCommand[2] = (byte)(((currentPosition >> 8) & 0x007f));
				arrWriteFileCommand[3] = (byte)(currentPosition & 0x00ff);
				arrWriteFileCommand[4] = (byte)writeBlockLen;
				for (int i = 0; i < writeBlockLen; i++)
				{
					// bufferSize - leftToWrite is the count already sent, so in the 600-byte
					// example the second block copies indices 255..509.
					arrWriteFileCommand[5 + i] = bufferData[bufferSize - leftToWrite + i];
				}
				leftToWrite -= writeBlockLen;
				currentPosition += writeBlockLen;

				APDU APDUWriteFile = new APDU(arrWriteFileCommand);
				answerCmd = reader.SendAPDU(APDUWriteFile, mainTokenByteOrder);
				// The first failing block stops the loop with its status, and blocks sent before
				// it stay written.
				if (!answerCmd.isSuccess())
				{
					return answerCmd;
				}
			}
			return answerCmd;
		}
		finally
		{
			reader.endExclusive();
		}
	}

	/*
	 * Запрос объёма свободной памяти токена
	 */
	public int getFreeMemory() throws Exception
	{
		byte arrRTTokeninfo[] = {0x00, 0x00, 0x00, 0x00, 0x00};
		arrRTTokeninfo[0] = (byte)0x00;
		arrRTTokeninfo[1] = (byte)0xca;
		arrRTTokeninfo[2] = (byte)0x01;
		arrRTTokeninfo[3] = (byte)0x8a;
		arrRTTokeninfo[4] = (byte)0x04;
		try
		{
			reader.beginExclusive();
			APDU APDUGetMemoryFunc = new APDU(arrRTTokeninfo);
			Response answerCmd = reader.SendAPDU(APDUGetMemoryFunc, mainTokenByteOrder);
			long res;

			// A 2-byte answer is masked to an unsigned value, so 0xFFFE gives 65534 rather than
			// -2; any size other than 2 or 4 makes getAnswerInt return -1.
			if (answerCmd.getAnswerSize() == 2)
			{
				res = answerCmd.getAnswerShort() & 0xFFFF;
			}
			else
			{
				res = answerCmd.getAnswerInt();
			}
			return (int)res;
		}
		finally
		{
			reader.endExclusive();
		}
	}

	/*
	 * Вход по PIN-коду; при ответе 6F86 выполняется выход и одна повторная попытка
	 */
	public Response Login(char[] rtTokenPIN, Owner owner) throws Exception
	{
		try
		{
			// Each PIN char keeps only its low byte, so characters above 0xFF lose their high
			// byte.
			byte[] rtTokenPIN_temp = new byte[rtTokenPIN.length];
			for (int i=0; i<rtTokenPIN.length; i++)
			{
				rtTokenPIN_temp[i] = (byte)(rtTokenPIN[i] & 0x00FF);
			}
			
			byte byOwner;
			// P2 is 01 for Owner.ADMIN and 02 for any other owner, including null.
			if (owner == Owner.ADMIN)
			{
				byOwner = 0x01;
			}
			else
			{
				byOwner = 0x02;
			}

			byte logIn[] = new byte[rtTokenPIN_temp.length + 5];
			logIn[0] = 0x00;   	// CLA
			logIn[1] = 0x20;   	// INS
			logIn[2] = 0x00;   	// P1
			logIn[3] = byOwner;	// P2
			logIn[4] = (byte)rtTokenPIN_temp.length;
			System.arraycopy(rtTokenPIN_temp, 0, logIn, 5, rtTokenPIN_temp.length);

			reader.beginExclusive();
			Response answerCmd = null;
			// The command is sent at most twice: a 6F86 on the first try runs Logout and sets
			// tryCount to 1, so a second failure leaves through break with that status.
			int tryCount = 0;
			do
			{
				APDU APDULogin = new APDU(logIn);
				answerCmd = reader.SendAPDU(APDULogin, mainTokenByteOrder);
				if (answerCmd.isSuccess())
				{
					// isLoggedIn is set only on 9000; disconnectPCSC in the base reads it to
					// decide whether to log out first.
					isLoggedIn = true;
					return answerCmd;
				}
				else
				{
					if ((tryCount == 0) && (answerCmd.getSW1() == 0x6f) && (answerCmd.getSW2() == (byte)0x86))
					{
						Logout();
						tryCount++;
						continue;
					}
				}
				break;
			}
			while (true);
			return answerCmd;
		}
		finally
		{
			reader.endExclusive();
		}
	}

	/*
	 * Сброс прав доступа
	 */
	public Response Logout() throws Exception
	{
		// A four-byte command with class 80 and no Lc or Le.
		byte logOut[] = {0x00, 0x00, 0x00, 0x00};
		logOut[0] = (byte)0x80;   //CLA
		logOut[1] = (byte)0x40;   //INS
		logOut[2] = (byte)0x00;   //P1
		logOut[3] = (byte)0x00;   //P2

		APDU APDULogOut = new APDU(logOut);
		Response answerCmd = reader.SendAPDU(APDULogOut, mainTokenByteOrder);
		// The flag is cleared only on success, so a failed logout leaves isLoggedIn true.
		if (answerCmd.isSuccess())
		{
			isLoggedIn = false;
		}

		return answerCmd;
	}

	/*
	 * Чтение bufferSize байт файла со смещения startPosition в начало bufferData блоками до 255 байт
	 */
	public Response readFile(String rtFilePath, int startPosition, byte[] bufferData, int bufferSize) throws Exception
	{
		int leftToRead;
		int currentPosition;
		int readBlockLen;
		int resultPos;

		try
		{
			if ((bufferData.length < bufferSize) || (bufferSize <= 0))
			{
				// Invalid input yields status 6C plus the low byte of bufferSize, so bufferSize
				// 0x130 gives 6C30 and 0 gives 6C00.
				return new Response((short)(0x6c00 + (bufferSize & 0x00ff)));
			}

			reader.beginExclusive();
			Response answerCmd = selectFile(rtUtil.checkPath(rtFilePath));
			if (!answerCmd.isSuccess())
			{
				return answerCmd;
			}

			currentPosition = startPosition;
			resultPos = 0;
			leftToRead = bufferSize;
			while (leftToRead > 0)
			{
				answerCmd.clear();
				if (leftToRead > 255)
				{
					readBlockLen = 255;
				}
				else
				{
					readBlockLen = leftToRead;
				}

				// READ BINARY 00 B0 uses the same offset encoding as writeFile, with Le set to the
				// block length and no data field.
				byte arrReadFileCommand[] = new byte[5];
				arrReadFileCommand[0] = 0x00;
				arrReadFileCommand[1] = (byte)0xb0;
				arrReadFileCommand[2] = (byte)(((currentPosition >> 8) & 0x007f));
				arrReadFileCommand[3] = (byte)(currentPosition & 0x00ff);
				arrReadFileCommand[4] = (byte)readBlockLen;

				leftToRead -= readBlockLen;
				currentPosition += readBlockLen;

				APDU APDUReadFile = new APDU(arrReadFileCommand);
				answerCmd = reader.SendAPDU(APDUReadFile, mainTokenByteOrder);
				if (!answerCmd.isSuccess())
				{
					return answerCmd;
				}

				// Copies the bytes actually returned to resultPos, which then advances by the
				// requested block length.
				System.arraycopy(answerCmd.getAnswer(), 0, bufferData, resultPos, answerCmd.getAnswerSize());
				resultPos += readBlockLen;
			}

			return answerCmd;
		}
		finally
		{
			reader.endExclusive();
		}
	}

	/*
	 * Запрос серийного номера токена, возвращаются младшие 4 бита
	 */
	public int getSerialNumber() throws Exception
	{
		byte arrRTTokeninfo[] = new byte[5];
		arrRTTokeninfo[0] = (byte)0x00;
		arrRTTokeninfo[1] = (byte)0xca;
		arrRTTokeninfo[2] = (byte)0x01;
		arrRTTokeninfo[3] = (byte)0x81;
		arrRTTokeninfo[4] = (byte)0x04;
		APDU APDUGetSerialFunc = new APDU(arrRTTokeninfo);
		Response answerCmd = reader.SendAPDU(APDUGetSerialFunc, mainTokenByteOrder);
		// getAnswerInt returns -1 unless the answer is exactly 4 bytes, and masking -1 with 0x000f
		// gives 15.
		int serialNumber = answerCmd.getAnswerInt();

		return serialNumber & 0x000f;
	}	
}
