package device.protocol.v1;

import device.protocol.Request;

import java.nio.Buffer;

/**
 * Builds the two-byte version query, 2 then 0x03, and always expects a reply.
 */
public class ReadVersionRequest extends Request {

    public ReadVersionRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x03);
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }
}
