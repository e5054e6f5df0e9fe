/*
 * Holds static file helpers; the private constructor prevents instances.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.Logger;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The file's text as UTF-8, or null when it is missing or cannot be read.
     */
    public static String readText(File file) {
        // isFile is false both for a missing path and for a directory. Either way the method
        // returns null without logging. Only a failed read is logged, and every caller must handle
        // null.
        if (!file.isFile())
            return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }
}
