package com.ak.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Interface for handling the saving and retrieval of local files (logs etc.)
 *
 */
public interface LocalIO {

    /**
     * Open an {@link InputStream} for the given file.
     *
     * @param fileName the name of the file
     * @return an input stream
     * @throws IOException if there was problem opening the file
     */
    InputStream openInputStream(String fileName) throws IOException;

    /**
     * Open an {@link OutputStream} for the given file.
     *
     * @param fileName the name of the file
     * @return an output stream
     * @throws IOException if there was problem opening the file
     */
    OutputStream openOutputStream(String fileName) throws IOException;

    /**
     * Open a {@link FileChannel} for the given file.
     *
     * @param fileName the name of the file
     * @return a {@link FileChannel}
     * @throws IOException if there was an error opening the file
     */
    FileChannel openFileChannel(String fileName) throws IOException;

    /**
     * Open the file with the given name.
     *
     * @param fileName name of the file
     * @return the file
     * @throws IOException if the directory of the file couldn't be created
     */
    File openFile(String fileName) throws IOException;

    /**
     * Delete a file with the given name.
     *
     * @param fileName name of the file
     * @throws IOException if the file couldn't be accessed
     */
    void deleteFile(String fileName) throws IOException;
}
