/*
 * Stand-in for CryptoPro JCP's MediaInterface (JCP is a host program that no registry serves):
 * a key store media, holding key containers by their folder names.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.util.Enumeration;

public interface MediaInterface {
    /** the reader of the container in folder; create: the folder is made by its first file */
    ContainerReaderInterface open(String folder, boolean create) throws IOException;

    /** the folder names of the containers on the media */
    Enumeration enumExisting() throws IOException;

    /** the folder names that a new container may take */
    Enumeration enumNew() throws IOException;
}
