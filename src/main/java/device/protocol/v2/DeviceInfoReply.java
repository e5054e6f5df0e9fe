/*
 * Decodes a device-info reply into a DeviceInfo during construction. The layout matches the v1
 * reply up to the model. After that it adds an unsigned minor-version byte at index 30, where v1
 * uses a fixed 2, and the result is tagged UsbV2.
 */
package device.protocol.v2;

import device.protocol.Reply;
import ecg.device.DeviceInfo;
import ecg.device.DeviceType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class DeviceInfoReply extends Reply {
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

        // The low UUID half is read first, so it is passed as the second argument to the UUID
        // constructor.
        long uuidLow = buffer.getLong();
        long uuidHigh = buffer.getLong();
        UUID uuid = new UUID(uuidHigh, uuidLow);
        int versionNumber = buffer.getInt();
        int numberCh = buffer.getInt();
        int model = buffer.getInt();
        // Masking with 0xFF reads the byte as 0 to 255, so 0xF0 gives 240 instead of -16.
        int versionMinor = buffer.get() & 0xFF;

        deviceInfo = new DeviceInfo(uuid, versionNumber, numberCh, model, versionMinor, DeviceType.UsbV2);
    }
}
