/*
 * Writes a plain-text traffic log to a document created with the "ble_" prefix, "ECG" folder and
 * "log" extension and opened once in the constructor. Packet lines start with '>' for In or '<'
 * for Out, then an optional comment, a space and the bytes in hex. Message lines start with a
 * millisecond timestamp. Both kinds of line share one counter, and the writer is flushed on every
 * fifth line. If the stream cannot be opened, the writer stays null and every method does nothing.
 */
package app.ble.log;

import dongle.util.HexFormat;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import ru.ixrevia.transport.writeable.DocumentType;
import ru.ixrevia.transport.writeable.WriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocumentBuilder;

public class TransportLogger {
    private final OutputStreamWriter writer;
    /**
     * Shared by logPacket and logMessage, so three packets followed by two messages flush on the
     * second message.
     */
    volatile int flushCounter;
    private final WriteableDocument document;

    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public TransportLogger(Context context) {
        document = new WriteableDocumentBuilder(context, DocumentType.Document)
                .prefix("ble_")
                .folder("ECG")
                .extension("log")
                .shared(false)
                .build();
        OutputStream stream = null;
        // A failure here is only logged; the writer then stays null and disables all later
        // logging.
        try {
            stream = document.openOutputStream(context);
        } catch (IOException e) {
            Log.e("bleTransport", "BleLogger: ", e);
        }
        writer = stream != null ? new OutputStreamWriter(stream) : null;
        if (writer != null) {
            try {
                writer.append("Start ble log\n");
                writer.flush();
            } catch (IOException e) {
                Log.e("bleTransport", e.getMessage(), e);
            }
        }
    }

    /**
     * Flushes and closes in separate try blocks, so the close still runs when the flush fails.
     */
    public void close(Context context) {
        if (writer == null) return;
        try {
            writer.flush();
        } catch (IOException e) {
            Log.e("bleTransport", e.getMessage(), e);
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e("bleTransport", e.getMessage(), e);
        }
    }

    public void logPacket(byte[] data, Direction direction, String comment) {
        if (writer == null) return;
        try {
            writer.append(direction == Direction.In ? '>' : '<');
            // A null comment is left out, but the space before the hex is always written.
            if (comment != null) writer.append(comment);
            writer.append(' ');
            writer.append(HexFormat.toHex(data, false));
            writer.append('\n');
            if (++flushCounter >= 5) {
                flushCounter = 0;
                writer.flush();
            }
        } catch (IOException e) {
            Log.e("bleTransport", e.getMessage(), e);
        }
    }

    public void logMessage(String message) {
        if (writer != null) {
            try {
                // The timestamp is taken when the line is written, not when the event happened.
                writer.append(timestampFormat.format(System.currentTimeMillis())).append(" ").append(message).append('\n');
                if (++flushCounter >= 5) {
                    flushCounter = 0;
                    writer.flush();
                }
            } catch (IOException e) {
                Log.e("bleTransport", e.getMessage(), e);
            }
        }
    }

    public enum Direction {
        In,
        Out
    }
}
