/*
 * USER and ADMIN are the only instances, told apart by identity.
 */
package nornedor.reader;

/**
 * Владелец PIN-кода токена
 */
public final class Owner
{
	public static final Owner USER = new Owner();
	public static final Owner ADMIN = new Owner();

	private Owner()
	{
	}
}
