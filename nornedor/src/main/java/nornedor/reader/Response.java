package nornedor.reader;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Holds one token reply: the status word, the reply body with its declared size, the command that
 * produced it, and the byte order used to read numbers from the body.
 */
public final class Response
{
	private short SW;		// SW1 SW2 ответа
	private byte[] answerAPDU;	// тело ответа APDU
	private int answerSize; 	//размер тела ответа
	private byte[] saveAPDU; // отправленный APDU
	private ByteOrder formatData; // Формат отображения данных


    public static final byte TAG_FILEBODYSIZE_0x80 = (byte)0x80;
    public static final byte TAG_FILEBODYHEADERSIZE_0x81 = (byte)0x81;
    public static final byte TAG_DESCRIPTOR_0x82 = (byte)0x82;
    public static final byte TAG_ID_0x83 = (byte)0x83;
    public static final byte TAG_LCSInteger_0x8A = (byte)0x8a;

    public static final short swSUCCESS = (short)0x9000;

	/**
	 * Конструктор по умолчанию.
	 * Создаёт ответ со статусным словом 0x6985 и порядком байтов LITTLE_ENDIAN.
	 */
	public Response()
	{
		// This status is not swSUCCESS, so a Response that is never filled reports isSuccess()
		// false.
		setResponse((short)0x6985, null, 0, null, ByteOrder.LITTLE_ENDIAN, false);
	}

	/**
	 * Конструктор класса для неудачного ответа
	 * использоватьс¤ для создания ответа только со статусным словом, например при неверных входных данных
	 * @param SW1SW2 значение статусного слова
	 */
	public Response(short SW1SW2)
	{
		// The four-argument setResponse leaves formatData untouched. Here it stays null, so
		// getAnswerInt and getAnswerShort take their big-endian branch.
		setResponse(SW1SW2, null, 0, null);
	}

	/**
	 * Возвращает статусное слово SW
	 * @return the статусное слово SW
	 * @see RutokenBase
	 */
	public short getSW()
	{
		return SW;
	}

	/**
	 * Возвращает статусное слово SW1
	 * @return the статусное слово SW1
	 * @see RutokenBase
	 */
	public byte getSW1()
	{
		return (byte)((SW >> 8) & 0x00FF);
	}

	/**
	 * Возвращает статусное слово SW2
	 * @return the статусное слово SW2
	 * @see RutokenBase
	 */
	public byte getSW2()
	{
		return (byte)(SW & 0x00FF);
	}

	/**
	 * Задает значение статусного слова SW
	 * @param SW1SW2 значение
	 * @see RutokenBase
	 */
	public Response setSW(short SW1SW2)
	{
		// Body and command are dropped, but the previous byte order is kept.
		setResponse(SW1SW2, null, 0, null);

		return this;
	}

    /**
     * Возвращает тело ответа
     * @return the тело ответа
     * @see RutokenBase
     */
    public byte[] getAnswer()
    {
        return answerAPDU;
    }

    /**
     * Возвращает размер тела ответа
     * @return the размер тела ответа
     * @see RutokenBase
     */
    public int getAnswerSize()
    {
        return answerSize;
    }

    /**
     * Сохранть ответ токена
     * @param _answerAPDU тело ответа
     * @param _answerSize размер ответа
     * @param isCopy нужно ли делать клнирование
     * @see RutokenBase
     */
	private void setAnswer(byte[] _answerAPDU, int _answerSize, boolean isCopy)
	{
		// With isCopy false the caller's array is shared, so clear() also zeroes the caller's
		// data. With isCopy true a null body throws NullPointerException.
		answerAPDU = isCopy ? _answerAPDU.clone() : _answerAPDU;
		// answerSize is stored as given and never checked against the array length. The TLV
		// readers use the smaller of the two.
		answerSize = _answerSize;
   	}

    /**
     * Возвращает формат ответа
     * @return the порядок байтов данных ответа
     * @see RutokenBase
     */
    public ByteOrder getFormat()
    {
        return formatData;
    }

    /**
     * Устанавливает формат ответа
     * @param _formatData порядок байтов данных ответа
     * @see RutokenBase
     */
    public void setFormat(ByteOrder _formatData)
    {
        formatData = _formatData;
	}

	/**
     * Сохранть отправленную команду APDU
     * @param _apduCommand отправленная команда
     * @param isCopy нужно ли делать клонирование
     * @see RutokenBase
     */
	private void setAPDU(byte[] _apduCommand, boolean isCopy)
	{
        saveAPDU = null;		
		if (_apduCommand != null)
		{
			saveAPDU = isCopy ? _apduCommand.clone() : _apduCommand;
		}
	}

	/**
	 * Сохранть ответ токена
	 * @param _SW1SW2 тип слова SW
	 * @param _answerAPDU тело ответа
	 * @param _answerSize размер ответа
	 * @param _responseAPDU отправленная команда
	 * @see RutokenBase
	 */
	private void setResponse(short _SW1SW2, byte[] _answerAPDU, int _answerSize, byte[] _responseAPDU)
	{
		SW = _SW1SW2;
		setAnswer(_answerAPDU, _answerSize, false);
		setAPDU(_responseAPDU, false);
	}

	/**
	 * Сохранть ответ токена
	 * @param _SW1SW2 тип слова SW
	 * @param _answerAPDU тело ответа
	 * @param _answerSize размер ответа
	 * @param _responseAPDU отправленная команда
	 * @param _format формат ответа
	 * @param isCopy нужно ли клонировать массив данных в ответе
	 */  
	public void setResponse(short _SW1SW2, byte[] _answerAPDU, int _answerSize, byte[] _responseAPDU, ByteOrder _format, boolean isCopy)
	{
		SW = _SW1SW2;
		setAnswer(_answerAPDU, _answerSize, isCopy);
		setAPDU(_responseAPDU, isCopy);
		formatData = _format;
	}
	
    /**
     * Сообщает о том удалось-ли провести команду или нет
     * @return true если усппешно, false e противном случае
     * @see RutokenBase
     */
    public boolean isSuccess()
    {
        return (SW == swSUCCESS);
	}

    /**
     * Очистка буфера ответа
     */
    public void clear()
    {
        // Arrays are zeroed in place. The references and answerSize stay as they were.
        if (answerAPDU != null)
            Arrays.fill(answerAPDU, (byte) 0x00);

        if (saveAPDU != null)
            Arrays.fill(saveAPDU, (byte) 0x00);
	}

    /*
     * Достать значение типа int из ответа, -1 если размер ответа не 4 байта
     */
    public int getAnswerInt()
    {
        // -1 is also a valid result, for a body of FF FF FF FF. Example: body 01 02 03 04 gives
        // 0x04030201 for LITTLE_ENDIAN and 0x01020304 otherwise.
        int res;
        
        if (getFormat() == ByteOrder.LITTLE_ENDIAN)
        {
            if (answerSize != 4)
            {
                return -1;
            }
            
            res = (answerAPDU[3] << 24) & 0xFF000000;
            res |= (answerAPDU[2] << 16) & 0x00FF0000;
            res |= (answerAPDU[1] << 8) & 0x0000FF00;
            res |= (answerAPDU[0]) & 0x000000FF;
        }
        else
        {
            if (answerSize != 4)
            {
                return -1;
            }
            
            res = (answerAPDU[0] << 24) & 0xFF000000;
            res |= (answerAPDU[1] << 16) & 0x00FF0000;
            res |= (answerAPDU[2] << 8) & 0x0000FF00;
            res |= (answerAPDU[3]) & 0x000000FF;            
        }

        return res;
    }


    /*
     * Достать значение типа short из ответа
     */
        public short getAnswerShort()
        {
            short res;

            // The size is not checked: a body shorter than two bytes throws
            // ArrayIndexOutOfBoundsException, and extra bytes are ignored. Example: 34 12 gives
            // 0x1234 for LITTLE_ENDIAN.
            if (getFormat() == ByteOrder.LITTLE_ENDIAN)
            {
                res = answerAPDU[1];
                res = (short)((res << 8) & 0xFF00);
                res |= answerAPDU[0] & 0x00FF;
            }
            else
            {
                res = answerAPDU[0];
                res = (short)((res << 8) & 0xFF00);
                res |= answerAPDU[1] & 0x00FF;
            }

            return res;
        }

        /*
	 *	Возвращает двухбайтовое значение тега в TLV структуре ответа, в слечае проблем возврщает -1
	 */
	public short getTLVShort(byte tag, ByteOrder Format) throws Exception
	{
	    short res = 0;
	    short len = 0;
	    byte[] answer = getAnswer();
	    // The body must start with 0x62 followed by a length byte above 2. Entries from offset 2
	    // are read as tag, one length byte, then value. The length byte is signed here, so 0x80 or
	    // more fails the check.
	    if (answer != null && getAnswerSize() > 2 && answer.length > 2 && answer[0] == 0x62 && answer[1] > 2)
	    {
	        int size = Math.min(getAnswerSize(), answer.length);
	        // i + 1 < size keeps the length byte readable. A length pointing past size ends the
	        // loop.
	        for (int i = 2; i + 1 < size; )
	        {
	            if (answer[i] == tag)
	            {
	                len = (short)(answer[i + 1] & 0xFF);
	                i += 2;
	                // Only the first entry with a matching tag counts. If its length is not 2 or
	                // runs past size, the result is -1 without looking further.
	                if(len == 2 && i + len <= size)
	                {
	                    if (Format == ByteOrder.LITTLE_ENDIAN)
	                    {
	                    res = answer[i + 1];                        
	                    res = (short)(res << 8);
	                    res += answer[i + 0] & 0x00FF;
	                    }
	                    else
	                	{
	                        res = answer[i + 0];                        
	                        res = (short)(res << 8);
	                        res += answer[i + 1] & 0x00FF;
	                	}
	                    return res;
	                }
	                break;
	            }         
	            i += 2 + (answer[i + 1] & 0xFF);
	        }
	    }

	    // A value of FF FF also decodes to -1, so it cannot be told apart from a missing tag.
	    return -1;
	}

	/*
	 * Возвращает однобайтовое значение тега в TLV структуре ответа, в слечае проблем возврщает -1
	 */
	public byte getTLVByte(byte tag) throws Exception
	{
	    int len = 0;
	    byte answer[] =  getAnswer();
	    if (answer != null && getAnswerSize() > 2 && answer.length > 2 && answer[0] == 0x62 && answer[1] > 2)
	    {
	        int size = Math.min(getAnswerSize(), answer.length);
	        for (int i = 2; i + 1 < size; )
	        {
	            if (answer[i] == tag)
	            {
	                len = answer[i + 1] & 0xFF;
	                i += 2;
	                // A stored value of FF cannot be told apart from the -1 failure result.
	                if (len == 1 && i + len <= size)
	                	return answer[i+0];
	                break;
	            }         
	            i += 2 + (answer[i + 1] & 0xFF);
	        }
	    }

	    return -1;
	}

	/*
	 * Возвращает значение тега в TLV структуре ответа, null если тег не найден
	 */
	public byte[] getTLVByteArray(byte tag) throws Exception
	{
		int len = 0;

		byte[] answer = getAnswer();		 
		if (answer != null && getAnswerSize() > 2 && answer.length > 2 && answer[0] == 0x62 && answer[1] > 2)
		{
			int size = Math.min(getAnswerSize(), answer.length);
			for (int i = 2; i + 1 < size; )
			{
				if (answer[i] == tag)
				{				
					len = answer[i + 1] & 0xFF;
					i += 2;
					// A value running past size gives null, the same as a missing tag. A zero
					// length gives an empty array.
					if (i + len > size)
						return null;
					byte res[] = new byte[len];
					for (int ii = 0; ii < len; ii++)
						res[ii] = answer[i+ii];
					return res;
				}
				i += 2 + (answer[i + 1] & 0xFF);
			}
		}

		return null;
	}
}
