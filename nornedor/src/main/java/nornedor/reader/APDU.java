/*
 * Holds the command bytes as given; getBytes returns that same array.
 */
package nornedor.reader;

/**
 * Команда APDU для токена
 */
public final class APDU
{
	private byte[] command;

	public APDU(byte[] command)
	{
		this.command = command;
	}

	public byte[] getBytes()
	{
		return command;
	}
}
