/*
 * Builds the status query with bytes 2, 0x01, 0x00, and always expects a reply. It differs from
 * the write-settings command only in the third byte, 0x00 instead of 0x01.
 */
package device.protocol.v1;

import device.protocol.Request;

import java.nio.Buffer;

public class ReadStatusRequest extends Request {

    public ReadStatusRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x00);
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }

}
