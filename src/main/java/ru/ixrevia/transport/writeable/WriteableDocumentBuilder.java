/*
 * A fluent builder that names a file prefix + timestamp + "." + extension inside folder, under the
 * app's private files or, when shared, its external files. Every setter returns the builder, so
 * calls can be chained in any order before build.
 */
package ru.ixrevia.transport.writeable;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names a new document: prefix, a timestamp and the extension, in a folder of the app's private
 * files, or of its shared (external) files.
 */
public class WriteableDocumentBuilder {
    private final Context context;
    /**
     * Defaults: no prefix, no subfolder, so the file sits in the root itself, extension "txt",
     * private storage.
     */
    private String prefix = "";
    private String folder = "";
    private String extension = "txt";
    private boolean shared;

    public WriteableDocumentBuilder(Context context, DocumentType type) {
        this.context = context;
    }

    public WriteableDocumentBuilder prefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public WriteableDocumentBuilder folder(String folder) {
        this.folder = folder;
        return this;
    }

    public WriteableDocumentBuilder extension(String extension) {
        this.extension = extension;
        return this;
    }

    public WriteableDocumentBuilder shared(boolean shared) {
        this.shared = shared;
        return this;
    }

    public WriteableDocument build() {
        File root = shared ? context.getExternalFilesDir(null) : context.getFilesDir();
        // The pattern gives 8 date digits, 6 time digits and 3 millisecond digits, joined by
        // underscores. Locale.US keeps the digits ASCII on any device locale. Two builds in the
        // same millisecond with the same prefix get one name, and since the document appends, they
        // share the file.
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
        return new WriteableDocument(new File(new File(root, folder), name));
    }
}
