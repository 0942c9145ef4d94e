/*
 * Stand-in for CryptoPro JCP's JCPPref (JCP is a host program that no registry serves):
 * the settings of a class, kept in java.util.prefs under the class's package.
 */
package ru.CryptoPro.JCP.pref;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class JCPPref {
    private final Preferences m_node;

    public JCPPref(Class cls) {
        m_node = Preferences.userNodeForPackage(cls);
    }

    public String get(String key, String def) {
        return m_node.get(key, def);
    }

    public void put(String key, String value) {
        m_node.put(key, value);
        flush();
    }

    public boolean getBoolean(String key, boolean def) {
        return m_node.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        m_node.putBoolean(key, value);
        flush();
    }

    private void flush() {
        try {
            m_node.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
