/*
 * Stand-in for CryptoPro JCP's ContainerReaderInterface (JCP is a host program that no registry serves):
 * JCP's reader of one key container, its files numbered from 0.
 */
package ru.CryptoPro.JCP.KeyStore;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

public interface ContainerReaderInterface {
    boolean login(char[] pass) throws IOException, UnrecoverableKeyException;

    void storeFile(int fileNum, byte[] data, boolean secured) throws IOException;

    int fileSize(int fileNum) throws IOException;

    /** len -1 reads the whole file */
    byte[] readFile(int fileNum, int offset, int len) throws IOException;

    void removeFile(int fileNum) throws IOException;

    void removeFolder() throws IOException;

    void close();
}
