/*
 * Writes a byte array to a file and reports how many bytes ended up on disk.
 */
package com.elbevo.android.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * the private constructor
     */
    private FileUtils() {
    }

    /**
     * save the bytes in the disk as the file
     */
    public static long saveOnDisk(File file, byte[] content) {
        // Stays 0 when the file or content is null, the content is empty, or opening or writing
        // fails.
        long length = 0L;
        if (file != null && content != null && content.length != 0) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(content);
                } finally {
                    // Closing in finally releases the stream even when write throws; the length is
                    // read only after close.
                    out.close();
                }
                length = file.length();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return length;
    }
}
