/*
 * Carries a record's device type and decoder settings and converts them to and from the JSON
 * object stored as the record file's first line, under the keys type and decoder.
 */
package record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header of a record file: the kind of recording and how its samples are decoded.
 */
public class RecordHeader {
    public final DeviceType deviceType;
    public final JSONObject decoderConfig;

    public RecordHeader(DeviceType deviceType, JSONObject decoderConfig) {
        this.deviceType = deviceType;
        this.decoderConfig = decoderConfig;
    }

    RecordHeader(JSONObject json) throws JSONException {
        // valueOf throws IllegalArgumentException for a name not in DeviceType, and
        // RecordFile.readHeader turns that into null.
        this(DeviceType.valueOf(json.getString("type")), json.getJSONObject("decoder"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", deviceType.name()).put("decoder", decoderConfig);
    }

    /**
     * Joined: all channels of a dongle in one file.
     */
    public enum DeviceType {
        Joined
    }
}
