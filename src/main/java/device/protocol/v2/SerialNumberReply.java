/*
 * Reads the serial number during construction as one eight-byte long from bytes 2 to 9, the same
 * layout as the v1 serial reply. Unlike in v1, the field is package-visible.
 */
package device.protocol.v2;

import device.protocol.Reply;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialNumberReply extends Reply {

    long serial;

    public SerialNumberReply(ByteBuffer buffer) {
        super(buffer);
        parse(buffer);
    }

    public long getSerial() {
        return serial;
    }

    public void parse(ByteBuffer buffer) {
        ((Buffer) buffer).position(2); //skipping first two bytes
        this.serial = buffer.getLong();
    }
}
