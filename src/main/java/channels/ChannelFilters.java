/*
 * Builds the channel configurations either fresh from a device record's signal or from stored
 * JSON, and writes them back with toJson. The signal, the layout and the device all come from the
 * one DeviceRecord held. toJson writes the three keys that the JSON constructor and its caller
 * read, so a stored tree is rebuilt by reading "di" into a device first and then passing both
 * here.
 */
package channels;

import ecg.device.ChannelConfig;
import ecg.device.DeviceRecord;
import ecg.device.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A research's device settings with the configuration of each of its channels and whether it
 * comes from a demo source. Stored as JSON under "di" (the device), "ch" (the channels) and "demo".
 */
public class ChannelFilters {
    public final ChannelConfig[] channels;
    private final DeviceRecord device;
    private final boolean demo;

    public ChannelFilters(DeviceRecord device, boolean demo) {
        this.device = device;
        this.demo = demo;
        // One configuration per channel, all built from the device's signal by
        // ChannelConfig.createAll.
        this.channels = ChannelConfig.createAll(device.getConfig());
    }

    /**
     * The device has been read from "di" by the caller; the channels are read against its signal.
     */
    public ChannelFilters(JSONObject tree, DeviceRecord device) throws JSONException {
        this.device = device;
        // optBoolean gives false when "demo" is absent.
        this.demo = tree.optBoolean("demo");
        // Unlike "demo", "ch" is required: getJSONArray throws JSONException when it is missing or
        // is not an array.
        JSONArray list = tree.getJSONArray("ch");
        channels = new ChannelConfig[list.length()];
        for (int i = 0; i < channels.length; i++) {
            // Each stored channel is read against the same signal that the device gives.
            channels[i] = new ChannelConfig(list.getJSONObject(i), device.getConfig());
        }
    }

    public Signal getSignal() {
        return device.getConfig();
    }

    public ChannelLayout getLayout() {
        return getSignal().getLayout();
    }

    public boolean isDemo() {
        return demo;
    }

    public DeviceRecord getDeviceDescriptor() {
        return device;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject tree = new JSONObject();
        tree.put("di", device.toJson());
        JSONArray list = new JSONArray();
        for (ChannelConfig channel : channels) {
            list.put(channel.toJson());
        }
        tree.put("ch", list);
        tree.put("demo", demo);
        return tree;
    }
}
