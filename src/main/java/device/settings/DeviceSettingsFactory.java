/*
 * Plugs device settings into the channel-filters factory. accepts checks that the "di" object
 * carries a supported settings version. createDevice then builds DeviceSettings from "di" and
 * wraps it, together with the whole tree, in ChannelFilters.
 */
package device.settings;

import channels.ChannelFilters;
import channels.ChannelFiltersFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsFactory implements ChannelFiltersFactory {
    @Override
    public ChannelFilters createDevice(JSONObject tree) throws JSONException {
        final DeviceSettings settings = new DeviceSettings(tree.getJSONObject("di"));
        return new ChannelFilters(tree, settings);
    }

    @Override
    public boolean accepts(JSONObject tree) {
        // A missing or null "di", or a read error, gives false instead of an exception.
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
