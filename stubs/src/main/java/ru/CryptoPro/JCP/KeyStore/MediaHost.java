/*
 * Stand-in for CryptoPro JCP's own work with a key store media (JCP is a host program that no
 * registry serves): it loads the media classes listed in KeyStoreConfig and lists, writes, reads
 * or removes key containers on them, as JCP does.
 * Run: java ru.CryptoPro.JCP.KeyStore.MediaHost -list
 *                                               -store PIN FILE...
 *                                               -read CONTAINER PIN FILENUM [OUTFILE]
 *                                               -remove CONTAINER PIN
 * -list lists the containers of every media; the other commands work on the first media listed.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

public final class MediaHost {
    private MediaHost() {
    }

    public static void main(String[] args) throws Exception {
        Vector classes = KeyStoreConfig.getConfig().getClasses();
        if (args.length == 0 || classes.isEmpty()) {
            System.err.println(classes.isEmpty() ? "No key store media in KeyStoreConfig"
                    : "Usage: -list | -store PIN FILE... | -read CONTAINER PIN FILENUM [OUTFILE] | -remove CONTAINER PIN");
            System.exit(2);
        }
        try {
            if (args[0].equals("-list")) {
                for (int i = 0; i < classes.size(); i++) {
                    MediaInterface media = (MediaInterface) Class.forName((String) classes.get(i)).newInstance();
                    for (Enumeration e = media.enumExisting(); e.hasMoreElements(); ) {
                        System.out.println(classes.get(i) + ": " + e.nextElement());
                    }
                }
                return;
            }
            MediaInterface media = (MediaInterface) Class.forName((String) classes.get(0)).newInstance();
            if (args[0].equals("-store")) {
                Enumeration names = media.enumNew();
                if (!names.hasMoreElements()) {
                    throw new IOException("No room for a new container");
                }
                String name = (String) names.nextElement();
                ContainerReaderInterface reader = media.open(name, true);
                reader.login(args[1].toCharArray());
                for (int i = 2; i < args.length; i++) {
                    reader.storeFile(i - 2, Files.readAllBytes(new File(args[i]).toPath()), true);
                }
                reader.close();
                System.out.println(name);
                return;
            }
            ContainerReaderInterface reader = media.open(args[1], false);
            reader.login(args[2].toCharArray());
            if (args[0].equals("-read")) {
                int fileNum = Integer.parseInt(args[3]);
                byte[] data = reader.readFile(fileNum, 0, reader.fileSize(fileNum));
                OutputStream out = args.length > 4 ? new FileOutputStream(args[4]) : (OutputStream) System.out;
                out.write(data);
                out.flush();
                reader.close();
            } else if (args[0].equals("-remove")) {
                for (int i = 0; ; i++) {
                    try {
                        reader.fileSize(i);
                    } catch (IOException e) {
                        break;
                    }
                    reader.removeFile(i);
                }
                reader.removeFolder();
            } else {
                throw new IllegalArgumentException("Unknown command: " + args[0]);
            }
        } catch (Exception e) {
            System.err.println("MediaHost: " + e);
            System.exit(1);
        }
    }
}
