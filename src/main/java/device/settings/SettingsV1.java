/*
 * Holds version 1 dongle settings for a fixed two-channel layout. It is loaded from a binary
 * buffer or from a JSON tree, and toJson writes it back under the same keys the JSON constructor
 * reads. getAverageFactor is average when the device mode averages and 1 otherwise. That factor
 * feeds the scaled values, the offset and the frame size.
 */
package device.settings;

import ecg.device.ReplyMode;
import ecg.device.Signal;

import channel.DeviceChannel;

import channels.ChannelLayout;

import device.protocol.DeviceMode;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsV1 implements Signal {
    public DeviceMode mode;
    public DeviceChannel filterFrequency = DeviceChannel.hz50;
    public double calibrationLow = 150.0;
    public double calibrationHigh = 300.0;
    public int rejectionFilter = 20;
    public int rejectionQuality = 5;
    public int maxAmplitude;
    public int median;
    public int average;
    /**
     * Package-private and starts as No. The binary constructor leaves it unchanged, so only the
     * setter or the JSON constructor changes it.
     */
    ReplyMode calibrationMode = ReplyMode.No;
    private final int frequency;

    /**
     * Skips the first two bytes, then reads the fields in a fixed order using the buffer's current
     * byte order. getChar and the 0xFF masks keep values non-negative, so a byte 0xC8 gives 200.
     */
    public SettingsV1(ByteBuffer buf) {
        buf.position(2);
        mode = new DeviceMode(buf.get());
        filterFrequency = DeviceChannel.fromCode(buf.get());
        calibrationLow = buf.getDouble();
        calibrationHigh = buf.getDouble();
        rejectionFilter = buf.getChar();
        rejectionQuality = buf.getChar();
        maxAmplitude = buf.getChar();
        median = buf.get() & 0xFF;
        average = buf.get() & 0xFF;
        frequency = buf.getShort() & 0xFFFF;
    }

    /**
     * Channel 0 uses calibrationLow and every other channel uses calibrationHigh. With
     * calibrationLow 150.0, maxAmplitude 1000 and an averaging mode with average 4, the result is
     * 150 / 1000 / 4 = 0.0375.
     */
    public double getScaledValue(int channel) {
        double cal = channel == 0 ? calibrationLow : calibrationHigh;
        return cal / ((double) maxAmplitude) / getAverageFactor();
    }

    public int getChannelCount() {
        return 2;
    }

    public int getPeriod() {
        // Uses integer division, so a frequency of 500 gives 200000, and a zero frequency throws
        // ArithmeticException.
        return 100000000 / frequency;
    }

    public int getBytesPerSample() {
        // Uses average directly rather than getAverageFactor. For example, maxAmplitude 16 and
        // average 4 give 8.
        return maxAmplitude * average / 8;
    }

    public boolean isSupported() {
        return calibrationMode.isMultiReply();
    }

    public ChannelLayout getLayout() {
        return ChannelLayout.Channels2;
    }

    public ReplyMode getCalibrationMode() {
        return calibrationMode;
    }

    public DeviceType getLabel() {
        return DeviceType.EcgDongle;
    }

    public int getRejectionFrequency() {
        // Only hz50 and hz60 map to numbers, and any other channel code throws
        // IllegalArgumentException.
        switch (filterFrequency) {
            case hz50:
                return 50;

            case hz60:
                return 60;

            default:
                throw new IllegalArgumentException("support only rejection filter frequencies: 50 Hz and 60 Hz");
        }
    }

    public int getAverageFactor() {
        return mode.isAveraging() ? average : 1;
    }

    public void setCalibrationMode(ReplyMode calibrationMode) {
        this.calibrationMode = calibrationMode;
    }

    public int getVersion() {
        return 1;
    }

    public void setFilterFrequency(DeviceChannel filterFrequency) {
        this.filterFrequency = filterFrequency;
    }

    public int getGroupCount() {
        return 1;
    }

    public double[] getValues() {
        return new double[2];
    }

    public int getOffset() {
        // The cast truncates toward zero, so maxAmplitude 1000 with a factor of 1 gives -320.
        return (int) (maxAmplitude * -0.32 * getAverageFactor());
    }

    public double getValue(int channel) {
        return 0.0;
    }

    public int getRange() {
        return 100;
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    public double[] getScaledValues() {
        return new double[]{getScaledValue(0), getScaledValue(1)};
    }

    @Override
    public int getBitDepth() {
        return 16;
    }

    /**
     * Stores calibrationMode by its ordinal, so reordering the ReplyMode constants changes how
     * saved trees load.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject tree = new JSONObject();
        tree.put("v", 1);
        tree.put("r", filterFrequency.getCode());
        tree.put("c2", calibrationLow);
        tree.put("c3", calibrationHigh);
        tree.put("rf", rejectionFilter);
        tree.put("rq", rejectionQuality);
        tree.put("max", maxAmplitude);
        tree.put("med", median);
        tree.put("ave", average);
        tree.put("f", frequency);
        tree.put("crm", calibrationMode.ordinal());
        tree.put("md", mode.getCode());
        return tree;
    }

    public int getFrameSize() {
        return maxAmplitude * getAverageFactor();
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Reads the keys that toJson writes but does not check "v". An out-of-range "crm" index throws
     * ArrayIndexOutOfBoundsException, and "md" is narrowed to a byte.
     */
    public SettingsV1(JSONObject tree) throws JSONException {
        filterFrequency = DeviceChannel.fromCode(tree.getInt("r"));
        calibrationLow = tree.getDouble("c2");
        calibrationHigh = tree.getDouble("c3");
        rejectionFilter = tree.getInt("rf");
        rejectionQuality = tree.getInt("rq");
        maxAmplitude = tree.getInt("max");
        median = tree.getInt("med");
        average = tree.getInt("ave");
        frequency = tree.getInt("f");
        calibrationMode = ReplyMode.values()[tree.getInt("crm")];
        mode = new DeviceMode((byte) tree.getInt("md"));
    }
}
