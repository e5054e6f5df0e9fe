package logging;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A Logger wrapper passing logging calls to the installed sink, if any
 */
public class Logger {

    /**
     * Volatile, so a sink set on one thread is seen by callers on every other thread.
     */
    private static volatile LogSink sink;

    public static void log(String txt) {
        // Every method reads the sink once into a local. A concurrent setSink(null) after the
        // check then cannot cause a null dereference.
        LogSink s = sink;
        if (s != null)
            s.log(txt);
    }


    public static void start() {
        LogSink s = sink;
        if (s != null)
            s.onStart();
    }
    public static void stop() {
        LogSink s = sink;
        if (s != null)
            s.onStop();
    }
    /**
     * Log an exception to the installed sink
     *
     * @param throwable to log, if any
     */
    public static void logException(Throwable throwable) {
        // Passes null data and 0 lines, so no log lines are added to the record.
        logWithDataAndCount(throwable, null, 0);
    }

    /**
     * Log an exception with a single tag
     * @param throwable to log
     * @param tag Tag name
     * @param tagData Tag value
     * @param lines Number of log lines from logcat to report; 0 for none
     */
    static public void logWithTag(Throwable throwable, String tag, String tagData, int lines) {
        LogSink s = sink;
        if (s != null) {
            // A fresh map holding only this one tag, built only when a sink is installed.
            Map<String, String> data = new HashMap<>();
            data.put(tag, tagData);
            s.recordException(throwable, data, lines);
        }
    }

    /**
     * Log an exception with tagged data
     * @param throwable to log
     * @param data Tagged data
     */
    public static void logWithData(Throwable throwable, Map<String, String> data) {
        logWithDataAndCount(throwable, data, 0);
    }

    /**
     * Log an exception with tagged data
     * @param throwable to log
     * @param data Tagged data
     * @param lines Number of log lines from logcat to report; 0 for none
     */
    static public void logWithDataAndCount(Throwable throwable, Map<String, String> data, int lines) {
        LogSink s = sink;
        if (s != null)
            s.recordException(throwable, data, lines);
    }
    /**
     * Write recent stack traces and log entries to output stream
     * @param stream the OutputStream to write to
     * @throws IOException on write errors
     */
    public static void writeLogs(OutputStream stream) throws IOException {
        LogSink s = sink;
        if (s != null)
            s.writeLogs(stream);
    }

    /**
     * Passing null uninstalls the sink, and every Logger call becomes a no-op.
     */
    public static void setSink(LogSink sink) {
        Logger.sink = sink;
    }
    /**
     * Implemented by AbstractLogSink, which keeps recent entries and exceptions in memory.
     */
    public interface LogSink {
        /**
         * Called through Logger.start and Logger.stop.
         */
        void onStart();
        void onStop();
        /**
         * Log a text
         * @param txt The text to log
         */
        void log(String txt);

        /**
         * Write recent stack traces and log entries to output stream
         * @param stream the OutputStream to write to
         * @throws IOException on write errors
         */
        void writeLogs(OutputStream stream) throws IOException;

        /**
         * Log a string message
         * @param msg the message
         */
        void logMessage(String msg);

        /**
         * Send report, using the given id
         * @param context Context
         */
        void sendLogs(Context context, String id);

        /**
         * Append exception to recorded exceptions and send the report as {@link Logger.LogSink#sendLogs(Context, String)}
         * @param context Context
         * @param ex the Exception to log
         * @param lines Number of lines to log
         */
        void sendException(Context context, Exception ex, int lines);


        /**
         * Record logged exception into persisted log
         *
         * @param throwable Throwable
         * @param data tagged data
         * @param lines number of lines to log
         */
        void recordException(Throwable throwable, Map<String, String> data, int lines);

    }

    /**
     * Send report, using the given id
     * @param context Context
     */
    static public void sendLogs(Context context, String id) {
        LogSink s = sink;
        if (s != null)
            s.sendLogs(context, id);
    }

    /**
     * Append exception to recorded exceptions and send the report as {@link LogSink#sendLogs(Context, String)}
     * @param context Context
     * @param ex the Exception to log
     * @param lines Number of lines to log
     */
    public static void sendException(Context context, Exception ex, int lines) {
        // ex may be null. AbstractLogSink then sends the report without recording a new exception.
        LogSink s = sink;
        if (s != null)
            s.sendException(context, ex, lines);
    }


    /**
     * Provide a message to application sink
     *
     * @param message Log this message
     */
    public static void logMessage(String message) {
        LogSink s = sink;
        if (s != null)
            s.logMessage(message);
    }
}
