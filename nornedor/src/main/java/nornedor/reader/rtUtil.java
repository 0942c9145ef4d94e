package nornedor.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * Вспомогательные функции: пути файлов токена, порядок байтов, мультистроки PC/SC, файлы установки
 */
public final class rtUtil
{
	private rtUtil()
	{
	}

	/*
	 * ID файла в виде четырёх шестнадцатеричных цифр (0x0a01 -> "0a01")
	 */
	public static String toHexString(short id)
	{
		String hex = Integer.toHexString(id & 0xFFFF);
		// Pads to four digits: 0x0a01 gives "a01", then "0a01". The mask keeps negative shorts at
		// four digits, e.g. "ffff".
		return "0000".substring(hex.length()) + hex;
	}

	/*
	 * Путь без начальных и конечных '/', каждая часть - четыре шестнадцатеричные цифры
	 */
	public static String checkPath(String path) throws Exception
	{
		int begin = 0;
		int end = path.length();
		while (begin < end && path.charAt(begin) == '/')
		{
			begin++;
		}
		while (end > begin && path.charAt(end - 1) == '/')
		{
			end--;
		}
		String result = path.substring(begin, end);
		// Outer slashes are dropped before matching, so "/3f00/0a01/" passes as "3f00/0a01". An
		// empty or all-slash path gives "". Inner double slashes are rejected.
		if (result.length() != 0 && !result.matches("[0-9a-fA-F]{4}(/[0-9a-fA-F]{4})*"))
		{
			throw new Exception("[checkPath] WRONG PATH: " + path);
		}
		return result;
	}

	/*
	 * ID файлов пути по два байта в порядке byteOrder, пустой путь - пустой массив
	 */
	public static byte[] preparePath(String path, ByteOrder byteOrder) throws Exception
	{
		String checkedPath = checkPath(path);
		if (checkedPath.length() == 0)
		{
			return new byte[0];
		}
		String[] parts = checkedPath.split("/");
		byte[] result = new byte[parts.length * 2];
		for (int i = 0; i < parts.length; i++)
		{
			int id = Integer.parseInt(parts[i], 16);
			result[2 * i] = getHiByte(id, byteOrder);
			result[2 * i + 1] = getLoByte(id, byteOrder);
		}
		return result;
	}

	/*
	 * Первый байт 16-битного значения при передаче в порядке byteOrder
	 */
	public static byte getHiByte(int value, ByteOrder byteOrder)
	{
		// LITTLE_ENDIAN puts the low byte first: 0x1234 gives 34 12, otherwise 12 34. Bits above
		// 16 are dropped.
		return (byte)(byteOrder == ByteOrder.LITTLE_ENDIAN ? value : value >> 8);
	}

	/*
	 * Второй байт 16-битного значения при передаче в порядке byteOrder
	 */
	public static byte getLoByte(int value, ByteOrder byteOrder)
	{
		return (byte)(byteOrder == ByteOrder.LITTLE_ENDIAN ? value >> 8 : value);
	}

	/*
	 * ID последней части пути
	 */
	public static short path2Id(String path) throws Exception
	{
		String checkedPath = checkPath(path);
		// An empty path reaches parseInt("") and throws NumberFormatException, so callers must
		// pass at least one part.
		return (short)Integer.parseInt(checkedPath.substring(checkedPath.lastIndexOf('/') + 1), 16);
	}

	/*
	 * Путь без последней части
	 */
	public static String filePath2FolderPath(String path) throws Exception
	{
		String checkedPath = checkPath(path);
		int last = checkedPath.lastIndexOf('/');
		return last == -1 ? "" : checkedPath.substring(0, last);
	}

	/*
	 * Длина мультистроки PC/SC вместе с завершающей пустой строкой
	 */
	private static int multiStringLength(char[] multiString)
	{
		// Counts each string plus its zero, stopping at the empty string that ends the list.
		// Example: "A\0B\0\0" gives 5. Without a final empty string the result is capped at the
		// array length.
		int i = 0;
		while (i < multiString.length && multiString[i] != 0)
		{
			while (i < multiString.length && multiString[i] != 0)
			{
				i++;
			}
			i++;
		}
		return Math.min(i + 1, multiString.length);
	}

	/*
	 * Сравнение мультистрок PC/SC
	 */
	public static boolean cmpMultiString(char[] first, char[] second)
	{
		if (first == null || second == null)
		{
			// Two nulls compare equal; one null does not.
			return first == second;
		}
		int length = multiStringLength(first);
		if (length != multiStringLength(second))
		{
			return false;
		}
		for (int i = 0; i < length; i++)
		{
			if (first[i] != second[i])
			{
				return false;
			}
		}
		return true;
	}

	/*
	 * Копия мультистроки source в destination, если хватает места, иначе в новый массив
	 */
	public static char[] copyMultiString(char[] source, char[] destination)
	{
		if (source == null)
		{
			return null;
		}
		int length = multiStringLength(source);
		// The result may be destination itself or a new array, so callers must use the return
		// value.
		if (destination == null || destination.length < length)
		{
			destination = new char[length];
		}
		System.arraycopy(source, 0, destination, 0, length);
		return destination;
	}

	/*
	 * Разбор мультистроки readers в список lists[0] (создаётся, если null);
	 * curReader, если задан, остаётся в списке
	 */
	public static void multiString2ListString(char[] readers, LinkedList[] lists, String curReader)
	{
		if (lists[0] == null)
		{
			lists[0] = new LinkedList();
		}
		lists[0].clear();
		int length = readers == null ? 0 : multiStringLength(readers);
		int begin = 0;
		for (int i = 0; i < length; i++)
		{
			if (readers[i] == 0)
			{
				if (i == begin)
				{
					// An empty string ends the list, so anything after a double zero is ignored.
					break;
				}
				lists[0].addLast(new String(readers, begin, i - begin));
				begin = i + 1;
			}
		}
		if (curReader != null && !lists[0].contains(curReader))
		{
			lists[0].addLast(curReader);
		}
	}

	/*
	 * Копирование файла source в destination
	 */
	public static void copyFile(File source, File destination) throws IOException
	{
		FileInputStream in = new FileInputStream(source);
		try
		{
			FileOutputStream out = new FileOutputStream(destination);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/*
	 * Очистка каталога path со всем содержимым; при deleteSelf удаляется и сам path (файл или каталог)
	 */
	public static boolean doEmptyAndDelete(String path, boolean deleteSelf)
	{
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				doEmptyAndDelete(children[i].getPath(), true);
			}
		}
		// Children go first because File.delete does not remove a non-empty directory. Only the
		// result for path itself is returned; failures on children are not reported.
		return deleteSelf ? file.delete() : true;
	}
}
