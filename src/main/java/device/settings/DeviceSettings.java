/*
 * Builds a device record from a JSON tree whose "ca" object holds versioned settings and whose "i"
 * object holds device info. isVersionSupported checks the "ca" version first, and parseSettings
 * then picks SettingsV1 or SettingsV2 from its "v" field. Callers should check support first,
 * because an unknown version throws.
 */
package device.settings;

import ecg.device.BaseDeviceRecord;
import ecg.device.DeviceInfo;
import ecg.device.Signal;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettings extends BaseDeviceRecord {
    public DeviceSettings(Signal settings, DeviceInfo info) {
        super(settings, info);
    }

    /**
     * Returns false when "ca" is missing or null, when its "v" is neither 1 nor 2, or when reading
     * it throws. The JSON error is printed, not rethrown.
     */
    public static boolean isVersionSupported(JSONObject tree) {
        if (tree.isNull("ca")) {
            return false;
        }

        try {
            JSONObject settings = tree.getJSONObject("ca");
            int version = settings.getInt("v");
            switch (version) {
                case 1:
                case 2:
                    return true;
                default:
                    return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * For example, "v": 2 gives a SettingsV2 built from this same tree. Any other version throws
     * UnsupportedOperationException, which is unchecked and is not a JSONException.
     */
    private static Signal parseSettings(JSONObject tree) throws JSONException {
        switch (tree.getInt("v")) {
            case 1:
                return new SettingsV1(tree);

            case 2:
                return new SettingsV2(tree);

            default:
                throw new UnsupportedOperationException("unknown settings format: " + tree.getInt("v"));
        }
    }

    /**
     * Needs both the "ca" and "i" objects, because getJSONObject throws JSONException when either
     * is absent.
     */
    public DeviceSettings(JSONObject tree) throws JSONException {
        this(tree.getJSONObject("ca"), tree.getJSONObject("i"));
    }

    public DeviceSettings(JSONObject settingsTree, JSONObject infoTree) throws JSONException {
        this(parseSettings(settingsTree), BaseDeviceRecord.parseInfo(infoTree));
    }
}
