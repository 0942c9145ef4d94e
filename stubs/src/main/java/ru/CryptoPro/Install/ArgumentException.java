/*
 * Stand-in for CryptoPro JCP's installer ArgumentException (JCP is a host program that no registry serves).
 */
package ru.CryptoPro.Install;

public class ArgumentException extends Exception {
    public ArgumentException(String message) {
        super(message);
    }
}
