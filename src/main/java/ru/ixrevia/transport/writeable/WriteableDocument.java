/*
 * A file the app writes, opened for appending after its folder is created.
 */
package ru.ixrevia.transport.writeable;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A document the app writes to a file of its own.
 */
public class WriteableDocument {
    private final File file;

    WriteableDocument(File file) {
        this.file = file;
    }

    public OutputStream openOutputStream(Context context) throws IOException {
        File folder = file.getParentFile();
        // A missing folder is created along with its parents. If that fails, an IOException is
        // thrown rather than failing later on open.
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot create " + folder);
        // Append mode means that opening again adds to the end and never truncates.
        return new FileOutputStream(file, true);
    }
}
