/*
 * Recent log entry holding a message, optional tagged data, an optional throwable, its creation
 * time and a repeat count. equals and hashCode ignore time and count, so AbstractLogSink.addEntry
 * can spot a repeat of its last entry and call increment instead of adding. toString renders time
 * of day, data, stack trace and, when above 1, the count.
 */
package logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 *  LogEntry describes a recent log entry; if duplicate, count is increased, but timestamp stays as for the first entry
 */
public class LogEntry {
    public LogEntry(String message, Map<String, String> customData, Throwable ex) {
        this.message = message;
        this.customData = customData;
        this.throwable = ex;
    }

    public void increment() {
        count++;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof LogEntry))
            return false;
        LogEntry e = (LogEntry)obj;
        // message is dereferenced here and in hashCode, so a null message makes both throw.
        if (!message.equals(e.message))
            return false;
        if (!Objects.equals(customData, e.customData))
            return false;
        // Throwable keeps identity equality, so two distinct exceptions with equal text are not
        // merged.
        return Objects.equals(throwable, e.throwable);
    }

    @Override
    public int hashCode() {
        int hash = message.hashCode();
        // Hashes the same three fields equals compares; leaving count out keeps the hash stable
        // across increment.
        hash = hash * 31 + (customData != null ? customData.hashCode() : 0);
        hash = hash * 31 + (throwable != null ? throwable.hashCode() : 0);
        return hash;
    }

    @Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public String toString() {
        StringBuilder sb = new StringBuilder("LogEntry{");
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(this.timestamp);
        // Time of day only, with milliseconds, for example 14:03:07.042; the date is omitted.
        new Formatter(sb, Locale.ROOT).format("time: %1$tT.%1$tL", cal);
        sb.append(", log='").append(message).append('\'');
        if (customData != null) {
            sb.append(", customData=");
            for (Map.Entry<String, String> d : customData.entrySet())
                sb.append('\'').append(d.getKey()).append("': '").append(d.getValue()).append("',");
            // Drops the comma after the last key/value pair, if there is one.
            if (!customData.isEmpty())
                sb.replace(sb.length() - 1, sb.length(), "");
        }
        if (throwable != null) {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            throwable.printStackTrace(pw);
            sb.append(", ex: ").append(errors.toString());
        }
        if (this.count > 1)
            sb.append(", cnt: ").append(this.count);
        sb.append("}");
        return sb.toString();
    }

    private final String message;
    private final Map<String, String> customData;
    private final Throwable throwable;
    /**
     * Fixed at construction, so merged repeats keep the first entry's time.
     */
    private final long timestamp = System.currentTimeMillis();
    private int count = 1;
}
