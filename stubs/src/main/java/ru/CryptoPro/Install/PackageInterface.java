/*
 * Stand-in for CryptoPro JCP's installer PackageInterface (JCP is a host program that no registry serves):
 * a package that JCP's installer installs and uninstalls.
 */
package ru.CryptoPro.Install;

import java.util.BitSet;

public interface PackageInterface {
    void parseArgs(String[] options, String[] optionsValues, BitSet optionsSet,
            GeneralSettingsInterface gSet) throws ArgumentException;

    void install() throws Exception;

    void uninstall() throws Exception;
}
