/*
 * Builds a mode-change command in the inherited request buffer. The bytes are 2, then command
 * 0x02, then the chosen mode's code. The factory methods pick either the default mode or a mode
 * built from code 0, and toString prints that code.
 */
package device.protocol.v1;

import device.protocol.DeviceMode;
import device.protocol.Request;

import java.nio.Buffer;
import java.util.Locale;

public class ChangeModeRequest extends Request {

    final DeviceMode mode;

    public ChangeModeRequest(DeviceMode mode) {
        this.mode = mode;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x02);
        buffer.put(mode.getCode());
    }

    public static ChangeModeRequest createDefault() {
        return new ChangeModeRequest(DeviceMode.getDefault());
    }

    public static ChangeModeRequest createZeroMode() {
        return new ChangeModeRequest(new DeviceMode((byte) 0));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "ChangeModeRequest: %d", mode.getCode());
    }
}
