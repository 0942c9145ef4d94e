/*
 * Stand-in for CryptoPro JCP's ShellInstaller (JCP is a host program that no registry serves):
 * JCP's installer part for a package. It installs into JCP's own folder, the folder of the jar
 * that holds this class (lib/ext for the real JCP).
 */
package ru.CryptoPro.Install;

import java.io.File;
import java.net.URL;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;

public final class ShellInstaller {
    private ShellInstaller() {
    }

    /** the folder that holds the jar (or the classes folder) at location */
    private static File folderOf(URL location) throws Exception {
        return new File(location.toURI()).getParentFile();
    }

    /**
     * Loads the package class, hands it the settings and installs (-install) or uninstalls (-uninstall) it.
     * @return false, after printing the error, when that fails
     */
    public static boolean makeActionNoEx(URL codeLocation, String className, String[] jars, String[] args) {
        try {
            final File srcDir = folderOf(codeLocation);
            final File destDir = folderOf(ShellInstaller.class.getProtectionDomain().getCodeSource().getLocation());
            PackageInterface pkg = (PackageInterface) Class.forName(className).newInstance();
            pkg.parseArgs(new String[0], new String[0], new BitSet(), new GeneralSettingsInterface() {
                public File getDestDir() {
                    return destDir;
                }

                public File getSrcDir() {
                    return srcDir;
                }
            });
            if ("-install".equals(args[0])) {
                pkg.install();
            } else if ("-uninstall".equals(args[0])) {
                pkg.uninstall();
            } else {
                throw new ArgumentException("Unknown action: " + args[0]);
            }
            System.out.println(className + " " + args[0] + ": done in " + destDir);
            return true;
        } catch (Throwable e) {
            System.err.println(className + " " + args[0] + " failed:");
            e.printStackTrace();
            return false;
        }
    }

    /** The same for each package class named by the map's keys. */
    public static boolean makeActionNoEx(URL codeLocation, Map packages, String[] jars, String[] args) {
        boolean result = true;
        for (Iterator it = packages.keySet().iterator(); it.hasNext(); ) {
            result &= makeActionNoEx(codeLocation, (String) it.next(), jars, args);
        }
        return result;
    }
}
