/*
 * Stand-in for CryptoPro JCP's control panel (JCP is a host program that no registry serves).
 */
package ru.CryptoPro.JCP.ControlPane;

public class MainControlPane {
    private boolean m_modified = false;

    /** a page tells that its settings have changed */
    public void setModification() {
        m_modified = true;
    }
}
