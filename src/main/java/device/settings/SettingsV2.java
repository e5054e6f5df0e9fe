/*
 * Adds version 2 settings on top of BaseSignal, with behaviour chosen by channel count. Counts of
 * 2, 3, 4 or 8 map to a device type, a lead-select code and samples per channel, and any other
 * count throws. setLeadActive records connected leads for isAllLeadsActive. configure derives the
 * output frequency and the decimation that getGroupCount returns. toJson and the JSON constructor
 * round-trip the base fields plus the device identity.
 */
package device.settings;

import ecg.device.BaseSignal;
import ecg.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsV2 extends BaseSignal {
    /**
     * The first constructor dereferences identity, so it is non-null there. It is null only after
     * loading JSON without "ident", and toJson then writes JSONObject.NULL.
     */
    private final DeviceInfo identity;
    private boolean lead0Active = false;
    private boolean lead1Active = false;
    private boolean lead2Active = false;
    private int decimation = 1;
    private boolean usesRawOutput;

    public SettingsV2(DeviceInfo identity, int channels, boolean usesRawOutput) {
        super(2, identity.capabilities, channels);
        this.usesRawOutput = usesRawOutput;
        this.identity = identity;
    }

    public DeviceType getLabel() {
        switch (channelCount) {
            case 2:
                return DeviceType.EcgDongle;

            case 3:
                return DeviceType.EcgDongle3ch;

            case 4:
                return DeviceType.EcgDonglePlus;

            case 8:
                return DeviceType.EcgDongleFull;

            default:
                throw new RuntimeException("not implemented for channels: " + channelCount);
        }
    }

    /**
     * Two and three channels share code 1, which matches isAllLeadsActive checking only lead 0 for
     * both counts.
     */
    public int getLeadSelect() {
        switch (channelCount) {
            case 2:
            case 3:
                return 1;

            case 4:
                return 2;

            case 8:
                return 3;

            default:
                throw new RuntimeException("not supported channels amount: " + channelCount);
        }
    }

    /**
     * Static, so it can be used before any instance exists. For example, 4 channels give 7 samples
     * each.
     */
    public static int getSamplesPerChannel(int channels) {
        switch (channels) {
            case 2:
                return 15;

            case 3:
                return 10;

            case 4:
                return 7;

            case 8:
                return 3;

            default:
                throw new RuntimeException("not supported channels amount: " + channels);
        }
    }

    /**
     * The non-short-circuit & reads every flag, but the result equals the && form.
     */
    public boolean isAllLeadsActive() {
        switch (channelCount) {
            case 2:
            case 3:
                return lead0Active;

            case 4:
                return lead0Active & lead1Active;

            case 8:
                return lead0Active & lead1Active & lead2Active;

            default:
                throw new RuntimeException("not supported channels amount: " + channelCount);
        }
    }

    /**
     * For example, average 2 with multiplier 4 gives 2000. That is above 1000, so without
     * forceDecimation it halves to 1000 with decimation 2. Integer division truncates, so
     * multiplier 1 with average 3 gives 333.
     */
    public void configure(int average, int frequencyMultiplier, boolean forceDecimation) {
        this.average = average;
        this.frequencyMultiplier = frequencyMultiplier;
        this.frequency = (1000 * frequencyMultiplier) / average;
        this.decimation = 1;
        if (!forceDecimation && frequency > 1000) {
            this.frequency = frequency / 2;
            this.decimation = 2;

        }
    }

    /**
     * Flags only ever turn on, and leads outside 0 to 2 are silently ignored.
     */
    public void setLeadActive(int lead) {
        switch (lead) {
            case 0:
                lead0Active = true;
                break;

            case 1:
                lead1Active = true;
                break;

            case 2:
                lead2Active = true;
                break;
        }
    }

    public int getGroupCount() {
        return decimation;
    }

    public double[] getValues() {
        final double[] values = new double[channelCount];
        for (int channel = 0; channel < channelCount; ++channel) {
            values[channel] = sums[channel] * rawValues[channel];
        }
        return values;
    }

    @Override
    public double[] getScaledValues() {
        // The scale is computed in float and then widened. For example, average 4 and maxValue
        // 1000 give 1/4000, so a sum of 2000 becomes 0.5.
        final double scale = 1.0f / (average * maxValue);
        double[] scaledValues = new double[channelCount];
        for (int channel = 0; channel < channelCount; ++channel) {
            scaledValues[channel] = ((double) sums[channel]) * scale;
        }
        return scaledValues;
    }

    @Override
    public boolean hasFilter() {
        return usesRawOutput;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject tree = super.toJson();
        tree.put("v", 2);
        tree.put("ident", identity == null ? JSONObject.NULL : identity.toJson());
        return tree;
    }

    /**
     * The base fields come from BaseSignal's JSON constructor, and identity is optional.
     */
    public SettingsV2(JSONObject tree) throws JSONException {
        super(tree);
        if (!tree.isNull("ident")) {
            identity = new DeviceInfo(tree.getJSONObject("ident"));
        } else {
            identity = null;
        }
    }
}
