/*
 * Builds a plain-text report in fixed sections: a heading, exceptions with their stack traces, log
 * entries, then optional log lines. writeReport can write to any stream. sendReport writes the
 * report into memory and sends the text through an ACTION_SEND chooser. If writing fails,
 * sendReport logs the error and sends nothing.
 */
package report;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import logging.LogEntry;
import logging.LogLineSource;

/**
 * Writes an error report (recent exceptions, log entries and log lines) and sends it through the
 * user's choice of app.
 */
public class LogReportSender {
    private final Context context;

    public LogReportSender(Context context) {
        this.context = context;
    }

    /**
     * lines is passed to source.readLines, so it only matters when a source is given. An id that
     * is not null goes after the heading, separated by a space.
     */
    public static void writeReport(OutputStream stream, List<Throwable> exceptions, List<LogEntry> entries, String id,
                                   LogLineSource source, int lines) throws IOException {
        PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(stream, StandardCharsets.UTF_8));
        out.println("Report" + (id == null ? "" : " " + id));
        out.println("Exceptions:");
        for (Throwable exception : exceptions) {
            exception.printStackTrace(out);
        }
        out.println("Log entries:");
        for (LogEntry entry : entries) {
            out.println(entry);
        }
        // Without a source, the whole log lines section is left out, heading included.
        if (source != null) {
            out.println("Log lines:");
            for (String line : source.readLines(lines)) {
                out.println(line);
            }
        }
        out.flush();
        // PrintWriter never throws IOException itself. checkError after the flush is the only way
        // a failed write shows, so the failure is raised again here as an exception.
        if (out.checkError())
            throw new IOException("report not written");
    }

    public void sendReport(List<Throwable> exceptions, List<LogEntry> entries, String id, LogLineSource source, int lines) {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        try {
            writeReport(report, exceptions, entries, id, source, lines);
        } catch (IOException e) {
            Log.e("LogReportSender", "sendReport: ", e);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "ECG Dongle report" + (id == null ? "" : " " + id))
                .putExtra(Intent.EXTRA_TEXT, report.toString());
        // FLAG_ACTIVITY_NEW_TASK lets the chooser be started from a Context that is not an
        // activity.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
