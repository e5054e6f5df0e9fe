package device.protocol.v1;

import device.protocol.Request;

import java.nio.Buffer;

/**
 * Builds a reset command of twelve bytes and expects a reply. The bytes are 2, command 0x06, two
 * zero bytes, then an eight-byte zero long.
 */
public class ResetRequest extends Request {

    public ResetRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x06);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.putLong(0);
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }
}
