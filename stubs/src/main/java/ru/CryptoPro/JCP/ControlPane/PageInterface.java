/*
 * Stand-in for CryptoPro JCP's PageInterface (JCP is a host program that no registry serves):
 * a page of JCP's control panel.
 */
package ru.CryptoPro.JCP.ControlPane;

import javax.swing.JPanel;

public interface PageInterface {
    /** the page, its name is the title of its tab */
    JPanel getPage();

    void setMaster(MainControlPane main);

    boolean isModified();

    boolean apply();
}
