/*
 * Immutable device identity and version record that can be built directly, from defaults or from
 * JSON, and is serialized with the same JSON keys. Both constructors split the packed version into
 * two halves.
 */
package ecg.device;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements Serializable {
    public final UUID uuid;
    public final int typeCode;
    public final int subType;
    public final int version;
    public final int versionMinor;
    public final int versionMajor;
    public final int capabilities;
    public final DeviceType deviceType;

    public DeviceInfo(UUID uuid, int typeCode, int subType, int version, int capabilities, DeviceType deviceType) {
        this.uuid = uuid;
        this.typeCode = typeCode;
        this.subType = subType;
        this.version = version;
        this.capabilities = capabilities;
        this.versionMinor = version & 0xffff;
        // The low 16 bits are the minor and the high 16 bits the major, so 0x00030002 gives major
        // 3 and minor 2. The shift is signed, so a negative version gives a negative major.
        this.versionMajor = (version & ~0xffff) >> 16;
        this.deviceType = deviceType;
    }

    public static DeviceInfo unknown() {
        // All codes are zero, capabilities is 2 and the type is Unknown.
        return new DeviceInfo(new UUID(0, 0), 0, 0, 0, 2, DeviceType.Unknown);
    }

    public static DeviceInfo ofType(int capabilities, DeviceType deviceType) {
        return new DeviceInfo(new UUID(0, 0), 0, 0, 0, capabilities, deviceType);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("u", uuid.toString());
        out.put("p", typeCode);
        out.put("b", subType);
        out.put("f", version);
        out.put("c", capabilities);
        out.put("pt", deviceType.name());

        return out;
    }

    public DeviceInfo(JSONObject in) throws JSONException {
        // "u" must parse as a UUID, otherwise UUID.fromString throws IllegalArgumentException.
        uuid = UUID.fromString(in.getString("u"));
        typeCode = in.getInt("p");
        subType = in.getInt("b");
        this.version = in.getInt("f");
        capabilities = in.getInt("c");
        this.versionMinor = version & 0xffff;
        this.versionMajor = (version & ~0xffff) >> 16;
        // "pt" is optional and defaults to Unknown, and a name not in DeviceType throws
        // IllegalArgumentException.
        deviceType = DeviceType.valueOf(in.optString("pt", DeviceType.Unknown.name()));
    }
}
