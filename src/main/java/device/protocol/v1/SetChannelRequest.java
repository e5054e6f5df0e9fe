package device.protocol.v1;

import channel.DeviceChannel;
import device.protocol.Request;

import java.nio.Buffer;

/**
 * Builds a channel command from byte 2, command 0x04, the channel code and the serial number. Both
 * the channel code and the serial number are truncated to their low byte.
 */
public class SetChannelRequest extends Request {
    public SetChannelRequest(DeviceChannel channel, int serialNumber) {
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x04);
        buffer.put((byte) channel.getCode());
        buffer.put((byte) serialNumber);
    }
}
