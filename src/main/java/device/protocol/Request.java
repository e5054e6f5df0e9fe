/*
 * Gives each request its own zero-filled 64-byte buffer. Subclasses that wait for an answer
 * override isReplyExpected.
 */
package device.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import dongle.transport.ByteBufferSource;

/**
 * A request frame: subclasses write their fields into the 64-byte little-endian buffer.
 */
public abstract class Request implements ByteBufferSource {
    /**
     * Little-endian, so multi-byte fields are written low byte first.
     */
    protected final ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

    public boolean isReplyExpected() {
        return false;
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }
}
