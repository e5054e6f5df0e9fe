/*
 * Reports an unparseable device reply, with its bytes in hex in the message.
 */
package ru.ixrevia.transport.exception;

import java.nio.ByteBuffer;

import dongle.util.HexFormat;

/**
 * The device sent a reply that could not be parsed; the message carries the bytes read.
 */
public class WeirdReplyException extends Exception {
    public WeirdReplyException(String message, ByteBuffer buffer) {
        // Only bytes 0 up to the buffer's position are shown, that is, what was read so far. The
        // buffer must be array-backed, since array() throws otherwise.
        super(message + ", data: " + HexFormat.toHex(buffer.array(), true, 0, buffer.position()));
    }
}
