/*
 * Base for DeviceRecord implementations that pairs an immutable DeviceInfo with a Signal config
 * and serializes both. Identity comes from the info and the name from the config's label, so both
 * must be non-null for those getters.
 */
package ecg.device;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDeviceRecord implements DeviceRecord {
    protected final DeviceInfo info;
    protected final Signal config;

    public BaseDeviceRecord(Signal config, DeviceInfo info) {
        this.config = config;
        this.info = info;
    }

    /**
     * Maps a missing JSON object to DeviceInfo.unknown() rather than failing, so callers may pass
     * an absent section.
     */
    protected static DeviceInfo parseInfo(JSONObject in) throws JSONException {
        return in == null ? DeviceInfo.unknown() : new DeviceInfo(in);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public Signal getConfig() {
        return config;
    }

    @Override
    public String getUuidString() {
        return info.uuid.toString();
    }

    public int getVersion() {
        return config.getVersion();
    }

    @Override
    public String getName() {
        return config.getLabel().getName();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        // Keys "i" and "ca" nest each part's own JSON, and a reader must use the same keys.
        out.put("i", info.toJson());
        out.put("ca", config.toJson());

        return out;
    }
}
