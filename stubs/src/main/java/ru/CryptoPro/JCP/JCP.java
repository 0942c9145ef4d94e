/*
 * Stand-in for CryptoPro JCP's JCP class (JCP is a host program that no registry serves).
 */
package ru.CryptoPro.JCP;

public final class JCP {
    private JCP() {
    }

    /** @return the release of this stand-in */
    public static String getProductRelease() {
        return "stand-in-1.0";
    }
}
