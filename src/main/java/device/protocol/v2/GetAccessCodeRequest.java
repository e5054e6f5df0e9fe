/*
 * Builds the access-code query from byte 2, a checksum slot, command 0x06 and a zero byte. It then
 * stores the checksum at index 1, computed over the array from index 2 onward. A reply is
 * expected, and toString shows the first five bytes.
 */
package device.protocol.v2;

import common.Checksum;
import dongle.util.HexFormat;
import device.protocol.Request;

import java.nio.Buffer;

public class GetAccessCodeRequest extends Request {

    public GetAccessCodeRequest() {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0);
        buffer.put((byte) 0x06);
        buffer.put((byte) 0);
        buffer.put(1, Checksum.compute(buffer.array(), 2, buffer.array().length)); //v2 checksum
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }

    @Override
    public String toString() {
        return "GetAccessCodeRequestV2{" +
                "data=" + HexFormat.toHex(buffer.array(), false, 0, 5) +
                '}';
    }
}
