/*
 * Decodes a device-info reply into a DeviceInfo while the object is being constructed, after the
 * Reply superclass has taken the buffer.
 */
package device.protocol.v1;

import ecg.device.DeviceInfo;
import ecg.device.DeviceType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class DeviceInfoReply extends device.protocol.Reply {
    DeviceInfo deviceInfo;

    public DeviceInfoReply(ByteBuffer buffer) {
        super(buffer);
        parse(buffer);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void parse(ByteBuffer buffer) {
        ((Buffer) buffer).position(2); // skip first two bytes

        // The low UUID half comes before the high half in the buffer, so the two halves are passed
        // swapped to the UUID constructor. Together, the UUID, version, channel count and model
        // take up bytes 2 through 29.
        long uuidLow = buffer.getLong();
        long uuidHigh = buffer.getLong();
        UUID uuid = new UUID(uuidHigh, uuidLow);
        int versionNumber = buffer.getInt();
        int numberCh = buffer.getInt();
        int model = buffer.getInt();

        // This reply carries no minor version, so the minor version is fixed at 2 and the type is
        // set to UsbV1.
        deviceInfo = new DeviceInfo(uuid, versionNumber, numberCh, model, 2, DeviceType.UsbV1);
    }
}
