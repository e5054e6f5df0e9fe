/*
 * Stored description of a device: its info, signal config, UUID string, name and JSON form.
 */
package ecg.device;

import org.json.JSONException;
import org.json.JSONObject;

public interface DeviceRecord {
    DeviceInfo getInfo();

    Signal getConfig();

    String getUuidString();

    String getName();

    JSONObject toJson() throws JSONException;
}
