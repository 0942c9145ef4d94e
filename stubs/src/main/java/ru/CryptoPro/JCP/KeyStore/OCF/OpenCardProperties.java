/*
 * Stand-in for CryptoPro JCP's OpenCardProperties (JCP is a host program that no registry serves):
 * the card service factories that JCP's OpenCard Framework store loads.
 */
package ru.CryptoPro.JCP.KeyStore.OCF;

import ru.CryptoPro.JCP.pref.ClassListConfig;

public final class OpenCardProperties {
    public static final ClassListConfig FACTORIES = new ClassListConfig(OpenCardProperties.class, "factories");

    private OpenCardProperties() {
    }

    public static boolean addCardFactory(String className) {
        return FACTORIES.addClassUnchecked(className);
    }

    public static boolean removeCardFactory(String className) {
        return FACTORIES.removeClass(className);
    }
}
