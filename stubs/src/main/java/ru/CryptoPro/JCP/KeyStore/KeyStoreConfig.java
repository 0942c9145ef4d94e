/*
 * Stand-in for CryptoPro JCP's KeyStoreConfig (JCP is a host program that no registry serves):
 * the list of key store media classes that JCP loads.
 */
package ru.CryptoPro.JCP.KeyStore;

import ru.CryptoPro.JCP.pref.ClassListConfig;

public class KeyStoreConfig extends ClassListConfig {
    private static final KeyStoreConfig CONFIG = new KeyStoreConfig();

    private KeyStoreConfig() {
        super(KeyStoreConfig.class, "stores");
    }

    public static KeyStoreConfig getConfig() {
        return CONFIG;
    }
}
