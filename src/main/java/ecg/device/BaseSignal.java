/*
 * Holds one sampled signal's per-channel raw values and sums together with the scaling parameters
 * maxValue and average, and derives period, frame size, offset and values from them. The channel
 * arrays are sized once from channelCount and never replaced. Both constructors fill the same
 * fields, and toJson writes exactly the keys the JSON constructor reads, so a signal round-trips.
 * Subclasses supply the label and the filter flag.
 */
package ecg.device;

import channel.DeviceChannel;

import channels.ChannelLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSignal implements Signal {

    public final double[] rawValues;
    public final double[] sums;
    public int average;
    public int maxValue;
    public int frequencyMultiplier;
    public DeviceChannel frequencyMode = DeviceChannel.hz50;
    final int version;
    public final int channelCount;
    /**
     * The numeric constructor leaves frequency at 0, and getPeriod divides by it, so a subclass
     * must set it first.
     */
    protected int frequency;
    private final int baseRate;

    public BaseSignal(int version, int channelCount, int baseRate)
    {
        this.version = version;
        this.channelCount = channelCount;
        this.rawValues = new double[channelCount];
        this.sums = new double[channelCount];
        this.baseRate = baseRate;
    }

    @Override
    public double getScaledValue(int i)
    {
        // This is double division, so a zero maxValue or average yields Infinity or NaN rather
        // than an exception. Example: sums 8, maxValue 4 and average 2 give 1.0.
        return sums[i] / (double) maxValue / (double) average;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getPeriod() {
        // Integer arithmetic in microseconds: baseRate 1 and frequency 500 give 2000, and a zero
        // frequency throws ArithmeticException.
        return (int) (baseRate * 1000000 / frequency);
    }

    @Override
    public int getBytesPerSample() {
        // Divides the frame size by 8 and truncates: maxValue 4 and average 3 give 1.
        return maxValue * average / 8;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public ChannelLayout getLayout() {
        return ChannelLayout.of(channelCount);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public double[] getValues() {
        double[] out = new double[channelCount];
        for (int i = 0; i < channelCount; i++) {
            // The maxValue and average factors cancel, so each entry equals rawValues[i] times
            // sums[i] when both factors are non-zero; raw 0.5 and sums 8 give 4.0.
            out[i] = getValue(i) * getScaledValue(i);
        }

        return out;
    }

    @Override
    public int getOffset() {
        // Always the negated frame size.
        return -maxValue * average;
    }

    @Override
    public double getValue(int i) {
        return rawValues[i] * (double) maxValue * (double) average;
    }

    @Override
    public int getRange() {
        return baseRate;
    }

    @Override
    public double[] getScaledValues() {
        double[] out = new double[channelCount];
        for (int i = 0; i < channelCount; i++) {
            out[i] = getScaledValue(i);
        }

        return out;
    }

    @Override
    public int getBitDepth() {
        return 16;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("r", frequencyMode.getValue());
        out.put("ch", channelCount);
        out.put("max", maxValue);
        out.put("ave", average);
        out.put("f", frequency);
        out.put("vr", baseRate);
        out.put("v", version);
        out.put("freqMul", frequencyMultiplier);

        JSONArray rawJson = new JSONArray();
        for (int i = 0; i < rawValues.length; i++) {
            rawJson.put(rawValues[i]);
        }

        out.put("b", rawJson);

        JSONArray sumsJson = new JSONArray();
        // Both arrays have channelCount entries, so rawValues.length bounds sums too.
        for (int i = 0; i < rawValues.length; i++) {
            sumsJson.put(sums[i]);
        }

        out.put("k", sumsJson);

        return out;
    }

    public BaseSignal(JSONObject in) throws JSONException {
        frequencyMode = DeviceChannel.fromValue(in.getInt("r"));
        channelCount = in.getInt("ch");
        maxValue = in.getInt("max");
        average = in.getInt("ave");
        frequency = (in.getInt("f"));
        baseRate = in.getInt("vr");
        version = in.getInt("v");
        // freqMul is optional, and when it is absent or null the field stays 0.
        if (!in.isNull("freqMul"))
            frequencyMultiplier = in.getInt("freqMul");

        rawValues = new double[channelCount];
        sums = new double[channelCount];

        JSONArray rawJson = in.getJSONArray("b");
        // Entries beyond channelCount throw ArrayIndexOutOfBoundsException, and fewer entries
        // leave the rest at 0.
        for (int i = 0; i < rawJson.length(); i++) {
            rawValues[i] = rawJson.getDouble(i);
        }

        JSONArray sumsJson = in.getJSONArray("k");
        for (int i = 0; i < sumsJson.length(); i++) {
            sums[i] = (sumsJson.getDouble(i));
        }
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public int getFrameSize() {
        return maxValue * average;
    }
}
