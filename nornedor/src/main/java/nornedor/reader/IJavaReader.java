package nornedor.reader;

import java.nio.ByteOrder;

/**
 * Интерфейс связи с ридером.
 * Каждый возвращаемый Response содержит ненулевой массив ответа.
 */
public interface IJavaReader
{
	/*
	 * Подключение к ридеру readerName по протоколу protocol ("T=0", "T=1"),
	 * shareMode - режим доступа PC/SC, null - совместный
	 */
	public Response ConnectPCSC(String readerName, String protocol, Integer shareMode) throws Exception;

	public Response DisconnectPCSC() throws Exception;

	public boolean getConnectState();

	/*
	 * Начало и конец монопольного доступа к токену, допускается вложенность
	 */
	public void beginExclusive() throws Exception;

	/**
	 * Must be called once for every beginExclusive, since the calls nest.
	 */
	public void endExclusive() throws Exception;

	/*
	 * Отправка команды, ответ токена возвращается в порядке байтов byteOrder
	 */
	public Response SendAPDU(APDU apdu, ByteOrder byteOrder) throws Exception;
}
