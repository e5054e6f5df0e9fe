/*
 * Exercises the static Logger and FileLogSink. Logger keeps an in-memory buffer of messages and
 * exceptions that writeLogs renders as text, merges a repeated message into one entry with a
 * count, and also writes tagged exceptions to errors.log in the files directory. sendLogs and
 * sendException start a chooser around an intent whose text holds the report, and splitLogcat cuts
 * logcat lines into numbered chunks, newest first.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Renders the whole buffer into memory and decodes it as UTF-8 so the tests can search it as
     * text.
     */
    private static String report() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Logger.writeLogs(out);
        return out.toString("UTF-8");
    }

    @Test
    public void logsToTheSinkTheAppInstalls() throws Exception {
        Logger.log("first");
        Logger.log("again");
        // log followed by logMessage with the same text yields one entry counted twice, as checked
        // below.
        Logger.logMessage("again");
        Exception failure = new IllegalStateException("dongle lost");
        Logger.logWithTag(failure, "device", "usb", 0);

        String report = report();
        assertTrue(report.contains("log='first'"));
        assertTrue(report.contains("log='again', cnt: 2"));
        assertTrue(report.contains("IllegalStateException: dongle lost"));
        String persisted = new String(Files.readAllBytes(new File(context.getFilesDir(), "errors.log").toPath()), StandardCharsets.UTF_8);
        // The persisted copy holds the tag and its value as "device: usb".
        assertTrue(persisted.contains("device: usb"));
        assertTrue(persisted.contains("dongle lost"));

        Logger.sendLogs(context, "r42");
        Intent chooser = shadowOf(context).getNextStartedActivity();
        // Robolectric records started activities instead of launching them; the intent that
        // carries the text is wrapped in the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Report r42"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Log lines:"));

        Logger.sendException(context, new RuntimeException("sent"), 0);
        String sent = ((Intent) shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent.contains("RuntimeException: sent"));
        // Unlike sendLogs, an exception report carries no log-line section.
        assertFalse(sent.contains("Log lines:"));
    }

    @Test
    public void trimsEntriesAndExceptions() throws Exception {
        for (int i = 0; i < 101; i++) {
            Logger.log("line " + i);
        }
        for (int i = 0; i < 51; i++) {
            Logger.logException(new RuntimeException("e" + i));
        }
        String report = report();
        assertFalse(report.contains("'line 29'"));
        assertTrue(report.contains("'line 30'"));
        assertFalse(report.contains("RuntimeException: e24\n"));
        assertTrue(report.contains("RuntimeException: e25\n"));
    }

    @Test
    public void chunksLongLogsNewestFirst() {
        FileLogSink sink = new FileLogSink(context);
        List<String> log = new ArrayList<>(Collections.nCopies(100, "x".repeat(100)));
        log.add("com.google.android.gms noise");
        log.add("newest");

        Map<String, String> chunks = sink.splitLogcat(log);

        // With a "lineN:" prefix and a newline, each 100-character line takes about 108
        // characters; the gms line is dropped, leaving 101 lines, and 101 at nine per chunk gives
        // 12 chunks.
        assertEquals("nine lines of about 108 characters fill a chunk", 12, chunks.size());
        assertTrue(chunks.get("zlogcat_00").startsWith("line101:newest\nline99:"));
        assertFalse(chunks.toString().contains("gms"));
        // A thousand 600-character lines would need far more chunks, so the expected 64 shows the
        // chunk count is bounded.
        assertEquals(64, sink.splitLogcat(new ArrayList<>(Collections.nCopies(1000, "y".repeat(600)))).size());
    }
}
