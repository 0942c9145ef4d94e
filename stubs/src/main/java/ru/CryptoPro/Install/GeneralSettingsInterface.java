/*
 * Stand-in for CryptoPro JCP's installer settings (JCP is a host program that no registry serves).
 */
package ru.CryptoPro.Install;

import java.io.File;

public interface GeneralSettingsInterface {
    /** JCP's own folder, where a package's jars are installed */
    File getDestDir();

    /** the folder of the package's jar, where its files are taken from */
    File getSrcDir();
}
