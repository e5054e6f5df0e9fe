package logging;

import report.LogLineReader;
import report.LogReportSender;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps bounded in-memory lists of recent log entries and exceptions. Subclasses decide how data
 * and exceptions are persisted.
 */
public abstract class AbstractLogSink implements Logger.LogSink {
    /**
     * Write recent stack traces and log entries to output stream
     * @param stream the OutputStream to write to
     * @throws IOException on write errors
     */
    @Override
    public void writeLogs(OutputStream stream) throws IOException {
        LogLineReader src = new LogLineReader();
        // Reports at most 1024 log lines.
        LogReportSender.writeReport(stream, exceptions, entries, null, src, 1024);
    }

    /**
     * Send report, using the given id
     * @param context Context
     */
    @Override
    public void sendLogs(Context context, String id) {
        LogLineReader src = new LogLineReader();
        LogReportSender sender = new LogReportSender(context);
        sender.sendReport(exceptions, entries, id, src, 1024);
    }

    /**
     * Append exception to recorded exceptions and send the report
     * @param context Context
     * @param ex the Exception to log
     * @param lines Number of lines to log
     */
    @Override
    public void sendException(Context context, Exception ex, int lines) {
        // With lines of 0 or less no reader is created, so no log lines are read.
        LogLineReader src = lines > 0 ? new LogLineReader() : null;
        if (ex != null)
            exceptions.add(ex);
        LogReportSender sender = new LogReportSender(context);
        sender.sendReport(exceptions, entries, null, src, lines);
    }


    /**
     * Log a text
     * @param txt The text to log
     */
    @Override
    public void log(String txt) {
        addEntry(txt, null, 0, null);
    }

    /**
     * Append entry to list of last log messages; a repeat of the last entry only increases its count
     * @param text message to log
     * @param data optional data tag
     * @param priority not used
     * @param ex Exception
     */
    public void addEntry(String text, Map<String, String> data, int priority, Throwable ex) {
        // Entry list updates are serialized by locking on the list.
        synchronized (entries) {
            LogEntry entry = new LogEntry(text, data, ex);
            // Only a repeat of the most recent entry is collapsed. An equal entry further back is
            // added again.
            if (entries.size() <= 0 || !entries.get(entries.size() - 1).equals(entry))
                entries.add(entry);
            else
                entries.get(entries.size() - 1).increment();
            // Reaching 101 entries drops the oldest 30, leaving 71.
            if (entries.size() > 100)
                entries.subList(0, 30).clear();
        }
    }

    /**
     * Split the log line into chunks and put each chunk as custom tagged key/value
     *
     * @param log list of log lines
     * @return HashMap with all logcat, spaced to MAX_CHUNKS chunks at most
     */
    protected Map<String, String> splitLogcat(List<String> log) {
        Map<String, String> chunks = new HashMap<>();
        List<String> chunkList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Walks from newest to oldest, so chunk 0 holds the most recent lines and the chunk limit
        // drops the oldest ones.
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            if (line.contains("com.google.android.gms") || line.contains("--------- beginning of"))
                continue;
            // The length check ignores the "lineN:" prefix, so a chunk can run slightly over 1024.
            // A single longer line still gets a chunk of its own.
            if ((sb.length() != 0) && (sb.length() + line.length() > MIN_CHUNK_SIZE)) {
                chunkList.add(sb.toString());
                sb.replace(0, sb.length(), "");
                // After this break sb is empty, so no 65th chunk is added below.
                if (chunkList.size() >= MAX_CHUNKS)
                    break;
            }
            sb.append("line").append(i).append(":").append(line).append("\n");
        }
        if (sb.length() != 0)
            chunkList.add(sb.toString());
        for (int i = chunkList.size() - 1; i >= 0; i--)
            chunks.put(String.format(Locale.US, "zlogcat_%02d", i), chunkList.get(i));
        return chunks;
    }

    @Override
    public void onStart() {
        started = true;
    }
    @Override
    public void onStop() {
        started = false;
        // Runs onIdle on the main looper 20 seconds after the stop.
        handler.postDelayed(this::onIdle, 20000);

    }
    abstract protected void persistException(Throwable ex);
    abstract protected void persistData(Map<String,String> data);

    @Override
    public void recordException(Throwable ex, Map<String, String> data, int lines) {
        // data is null when called through Logger.logException and is passed on unchanged.
        persistData(data);
        if (lines > 0) {
            LogLineReader src = new LogLineReader();
            List<String> log = src.readLines(lines);
            // More than 128 lines are stored as chunked tags. Fewer lines are replayed into the
            // entry list through log.
            if (lines > 128)
                persistData(splitLogcat(log));
            else
                for (String logLine : log)
                    log(logLine);
        }
        // Persisted before it is added to the in-memory list.
        persistException(ex);
        exceptions.add(ex);
        // Reaching 51 exceptions drops the oldest 25, leaving 26.
        if (exceptions.size() > 50)
            exceptions.subList(0, 25).clear();
    }

    private void onIdle() {
    }

    protected final List<LogEntry> entries = new ArrayList<>();
    protected final List<Throwable> exceptions = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    private static final int MIN_CHUNK_SIZE = 1024;
    private final static int MAX_CHUNKS = 64;
}
