package device.settings;

import S2.ChannelFilters;
import S2.DeviceRecordParser;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsFactory implements DeviceRecordParser {
    @Override
    public ChannelFilters parseDevice(JSONObject tree) throws JSONException {
        final DeviceSettings settings = new DeviceSettings(tree.getJSONObject("di"));
        return new ChannelFilters(tree, settings);
    }

    @Override
    public boolean canParse(JSONObject tree) {
        if (!tree.isNull("di")) {
            try {
                return DeviceSettings.isVersionSupported(tree.getJSONObject("di"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
