/*
 * Rebuilds channel filters from stored JSON, taking device settings from the nested "di" object.
 */
package ecg.bluetooth;

import device.settings.DeviceSettings;

import channels.ChannelFilters;
import channels.ChannelFiltersFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceJsonFactory implements ChannelFiltersFactory {

    @Override
    public boolean accepts(JSONObject json) {
        // Declines every JSON object, whatever its content.
        return false;
    }

    @Override
    public ChannelFilters createDevice(JSONObject json) throws JSONException {
        // Throws JSONException when "di" is absent or is not an object.
        DeviceSettings deviceSettings = new DeviceSettings(json.getJSONObject("di"));
        return new ChannelFilters(json, deviceSettings);
    }
}
