/*
 * Stand-in for CryptoPro JCP's configuration lists (JCP is a host program that no registry serves):
 * a list of class names kept through JCPPref under one key.
 */
package ru.CryptoPro.JCP.pref;

import java.util.Vector;

public class ClassListConfig {
    private static final String SEPARATOR = ";";

    private final JCPPref m_pref;
    private final String m_key;

    public ClassListConfig(Class owner, String key) {
        m_pref = new JCPPref(owner);
        m_key = key;
    }

    /** @return the class names of the list, in the order they were added */
    public synchronized Vector getClasses() {
        Vector classes = new Vector();
        String[] names = m_pref.get(m_key, "").split(SEPARATOR);
        for (int i = 0; i < names.length; i++) {
            if (names[i].length() != 0) {
                classes.add(names[i]);
            }
        }
        return classes;
    }

    /** @return true when the class was added, false when it was listed already */
    public synchronized boolean addClassUnchecked(String className) {
        Vector classes = getClasses();
        if (classes.contains(className)) {
            return false;
        }
        classes.add(className);
        store(classes);
        return true;
    }

    /** @return true when the class was listed */
    public synchronized boolean removeClass(String className) {
        Vector classes = getClasses();
        boolean removed = classes.remove(className);
        store(classes);
        return removed;
    }

    private void store(Vector classes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < classes.size(); i++) {
            sb.append(classes.get(i)).append(SEPARATOR);
        }
        m_pref.put(m_key, sb.toString());
    }
}
