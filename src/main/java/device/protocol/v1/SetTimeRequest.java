/*
 * Builds a time command from byte 2, command 0x05, the mode code and the channel code as one byte,
 * followed by the time as an eight-byte long. The create factory fills in the default mode.
 */
package device.protocol.v1;

import channel.DeviceChannel;
import device.protocol.DeviceMode;
import device.protocol.Request;

import java.nio.Buffer;

public class SetTimeRequest extends Request {

    final DeviceMode mode;

    public SetTimeRequest(DeviceMode mode, DeviceChannel deviceChannel, long unixTime) {
        this.mode = mode;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x05);
        buffer.put(mode.getCode());
        buffer.put((byte) deviceChannel.getCode());
        buffer.putLong(unixTime);
    }

    public static SetTimeRequest create(DeviceChannel channel, long unixTime) {
        return new SetTimeRequest(DeviceMode.getDefault(), channel, unixTime);
    }
}
