/*
 * Builds the identity query from byte 2, a checksum slot at index 1 and command 0x03. It then
 * stores the checksum over the array from index 2 to its end. A reply is expected, and toString
 * prints the first four bytes.
 */
package device.protocol.v2;

import common.Checksum;
import dongle.util.HexFormat;
import device.protocol.Request;

import java.nio.Buffer;

public class ReadIdentityRequest extends Request {

    public ReadIdentityRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0);
        buffer.put((byte) 0x03);
        buffer.put(1, Checksum.compute(buffer.array(), 2, buffer.array().length)); //v2 checksum
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }

    @Override
    public String toString() {
        return "ReadIdentityRequestV2{" +
                "data=" + HexFormat.toHex(buffer.array(), false, 0, 4) +
                '}';
    }
}
