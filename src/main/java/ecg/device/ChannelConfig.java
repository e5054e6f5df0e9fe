/*
 * Captures per-channel acquisition settings derived from a Signal: sample period, frame size,
 * offset, scale and buffer length. createAll builds one config per channel, and the main
 * constructor snapshots index-specific values and then calls update, which recomputes everything
 * derived whenever the signal changes. The JSON constructor restores saved values and, given a
 * signal, refreshes them through the same update. equals and hashCode cover the same nine fields
 * and ignore offset, initialValue and source.
 */
package ecg.device;

import leads.Lead;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelConfig {
    public final int index;
    public final int initialValue;
    protected float unit;
    protected double scale;
    protected double frequency;
    /**
     * This default applies when the JSON lacks "m", and update overwrites it from the signal.
     */
    protected int frameSize = 4096;
    protected int offset;
    public final int range;
    public final int bitDepth;

    public int periodUs;
    private int bufferLength;
    /**
     * Only update sets this. getLead needs it, so a config read from JSON with a null signal has
     * none until update runs.
     */
    Signal source;

    public ChannelConfig(int index, Signal signal)
    {
        this.index = index;
        // Truncates the channel's current value toward zero.
        this.initialValue = (int) signal.getValue(index);
        this.range = signal.getRange();
        this.bitDepth = signal.getBitDepth();
        update(signal);
    }

    public static ChannelConfig[] createAll(Signal signal)
    {
        int channelCount = signal.getChannelCount();

        ChannelConfig[] out = new ChannelConfig[channelCount];
        for (int i = 0; i < channelCount; i++) {
            out[i] = new ChannelConfig(i, signal);
        }

        return out;
    }

    public float getStep() {
        // Reciprocal of scale, so a scale of 0 gives Infinity.
        return (float) (1.0 / scale);
    }

    public int getPadding() {
        return 0;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    public int getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ChannelConfig))
            return false;

        ChannelConfig other = (ChannelConfig) o;
        if (Float.compare(other.unit, unit) != 0)
            return false;
        if (Double.compare(other.scale, scale) != 0)
            return false;
        if (Double.compare(other.frequency, frequency) != 0)
            return false;
        if (periodUs != other.periodUs)
            return false;
        if (bitDepth != other.bitDepth)
            return false;
        if (index != other.index)
            return false;
        if (frameSize != other.frameSize)
            return false;
        if (range != other.range)
            return false;

        return bufferLength == other.bufferLength;
    }

    public double getScale() {
        return scale;
    }

    public float getUnit() {
        return unit;
    }

    public double getFrequency() {
        return frequency;
    }

    @Override
    public int hashCode() {
        int result = unit != 0.0f ? Float.floatToIntBits(unit) : 0;
        long bits = Double.doubleToLongBits(scale);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(frequency);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        result = 31 * result + periodUs;
        result = 31 * result + bitDepth;
        result = 31 * result + index;
        result = 31 * result + frameSize;
        result = 31 * result + range;
        result = 31 * result + bufferLength;
        return result;
    }

    public Lead getLead() {
        return source.getLayout().getLeads()[index];
    }

    public float getMaxBuffer() {
        // Multiplies the larger of frameSize and offset by unit, while getBufferValue uses the
        // smaller. With frameSize 8, offset -8 and unit 0.5 these give 4.0 and -4.0.
        return (frameSize > offset ? frameSize : offset) * unit;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public float getBufferValue() {
        return (offset < frameSize ? offset : frameSize) * unit;
    }

    public int getOffset() {
        return offset;
    }

    public int getPeriodUs() {
        return periodUs;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getInitialValue() {
        return initialValue;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("p", periodUs);
        out.put("bs", range);
        out.put("s", bitDepth);
        out.put("n", index);
        out.put("dm", scale);
        out.put("f", frequency);
        out.put("m", frameSize);
        out.put("mi", offset);
        out.put("z", initialValue);

        return out;
    }

    public void update(Signal config) {
        this.source = config;

        this.frequency = config.getFrequency();
        // Double division followed by truncation: 500 Hz gives 2000 µs, anything above 1 MHz
        // truncates to 0 and is raised to 1, and 0 Hz gives Infinity, which casts to
        // Integer.MAX_VALUE.
        this.periodUs = (int) (1000000 / frequency);
        if (this.periodUs < 1)
            this.periodUs = 1;

        this.frameSize = config.getFrameSize();
        this.offset = config.getOffset();

        // range is final, so the buffer length changes only with the period: 2000 µs and range 10
        // give 20000.
        this.bufferLength = periodUs * range;
        this.scale = config.getScaledValue(index);
        // unit is the float copy of scale that the buffer getters multiply by.
        this.unit = (float) scale;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "num: %d, bufSize : %d, period: %d", index, range, periodUs);
    }

    public ChannelConfig(JSONObject in, Signal config) throws JSONException {
        periodUs = in.getInt("p");
        range = in.getInt("bs");
        bitDepth = in.getInt("s");
        index = in.getInt("n");

        // Computed from the stored period; if update is called below, it recomputes this from
        // frequency.
        bufferLength = periodUs * range;

        // "m" and "mi" may be absent or null, keeping 4096 and 0, whereas "dm" and "f" are read
        // whenever the key exists.
        if (!in.isNull("m"))
            frameSize = in.getInt("m");

        if (!in.isNull("mi"))
            offset = in.getInt("mi");

        if (in.has("dm")) {
            scale = in.getDouble("dm");
            unit = (float) scale;
        }

        if (in.has("f")) {
            frequency = in.getDouble("f");
        } else {
            // Without "f", frequency is recovered from the period: 2000 µs gives 500.0.
            frequency = 1000000 / (double) periodUs;
        }

        initialValue = in.getInt("z");

        if (config != null) {
            update(config);
        }
    }
}
