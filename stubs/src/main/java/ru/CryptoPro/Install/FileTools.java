/*
 * Stand-in for CryptoPro JCP's installer FileTools (JCP is a host program that no registry serves).
 */
package ru.CryptoPro.Install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileTools {
    private FileTools() {
    }

    /** copies the named file from the folder of the package's jar into the destination folder */
    public static void copyFile(String name, GeneralSettingsInterface settings) throws IOException {
        FileInputStream in = new FileInputStream(new File(settings.getSrcDir(), name));
        try {
            FileOutputStream out = new FileOutputStream(new File(settings.getDestDir(), name));
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** deletes the named file in the destination folder */
    public static boolean removeFile(String name, GeneralSettingsInterface settings) {
        return new File(settings.getDestDir(), name).delete();
    }
}
