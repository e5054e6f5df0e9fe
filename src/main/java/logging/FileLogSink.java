/*
 * A log sink that keeps recorded failures across runs. Every exception stack trace and every data
 * map is appended as text to errors.log in the app's private files directory. Each write opens and
 * closes the file on its own.
 */
package logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The sink the app installs at start: besides the recent entries and exceptions in memory, it
 * appends each recorded exception and its data to the app's errors.log.
 */
public class FileLogSink extends AbstractLogSink {
    private final File file;

    public FileLogSink(Context context) {
        file = new File(context.getFilesDir(), "errors.log");
    }

    @Override
    public void logMessage(String msg) {
        log(msg);
    }

    @Override
    protected void persistException(Throwable ex) {
        if (ex == null)
            return;
        // Try-with-resources closes the writer and so flushes it. A PrintWriter reports no write
        // errors, so only opening the file can land in the catch.
        try (PrintWriter out = open()) {
            ex.printStackTrace(out);
        } catch (IOException e) {
            android.util.Log.e("FileLogSink", "persistException: ", e);
        }
    }

    @Override
    protected void persistData(Map<String, String> data) {
        if (data == null)
            return;
        try (PrintWriter out = open()) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                out.println(entry.getKey() + ": " + entry.getValue());
            }
        } catch (IOException e) {
            android.util.Log.e("FileLogSink", "persistData: ", e);
        }
    }

    private synchronized PrintWriter open() throws IOException {
        // true opens the file in append mode, so earlier entries stay; the file is created on
        // first use.
        OutputStream stream = new FileOutputStream(file, true);
        return new PrintWriter(new java.io.OutputStreamWriter(stream, StandardCharsets.UTF_8));
    }
}
