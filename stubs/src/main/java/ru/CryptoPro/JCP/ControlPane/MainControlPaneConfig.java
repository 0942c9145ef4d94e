/*
 * Stand-in for CryptoPro JCP's MainControlPaneConfig (JCP is a host program that no registry serves):
 * the list of page classes of JCP's control panel.
 */
package ru.CryptoPro.JCP.ControlPane;

import ru.CryptoPro.JCP.pref.ClassListConfig;

public class MainControlPaneConfig extends ClassListConfig {
    private static final MainControlPaneConfig CONFIG = new MainControlPaneConfig();

    private MainControlPaneConfig() {
        super(MainControlPaneConfig.class, "pages");
    }

    public static MainControlPaneConfig getConfig() {
        return CONFIG;
    }
}
