/*
 * Holds the user's filter choices as mutable fields, except for enabled, which is fixed at
 * construction.
 */
package ru.ixrevia.transport.filter;

import channel.DeviceChannel;
import device.protocol.DeviceMode;

/**
 * The filters a user chose for a research: whether filtering is on, the mains frequency of the
 * rejection filter and the device mode that carries them.
 */
public class FilterSettings {
    public final boolean enabled;
    public DeviceChannel frequency = DeviceChannel.hz50;
    public int mode = DeviceMode.getDefault().getCode();
    public boolean lowFilterApplied = true;
    public boolean highFilterApplied = true;
    public int mlmPointer;
    public int wave;
    public Baseline base = Baseline.On;
    public Accuracy accuracy = Accuracy.Normal;
    private int noise;

    /**
     * Defaults: enabled, the 50 Hz channel, the default device mode's code, low and high filters
     * on, baseline On, Normal accuracy, noise 0.
     */
    public FilterSettings() {
        this.enabled = true;
    }

    /**
     * A copy of source with the given enabled flag.
     */
    public FilterSettings(FilterSettings source, boolean enabled) {
        // Copies every field, including the private noise. A field added to the class must be
        // copied here too, or copies fall back to its default.
        this.enabled = enabled;
        this.frequency = source.frequency;
        this.mode = source.mode;
        this.lowFilterApplied = source.lowFilterApplied;
        this.highFilterApplied = source.highFilterApplied;
        this.mlmPointer = source.mlmPointer;
        this.wave = source.wave;
        this.base = source.base;
        this.accuracy = source.accuracy;
        this.noise = source.noise;
    }

    public FilterSettings copy(boolean enabled) {
        return new FilterSettings(this, enabled);
    }

    /**
     * Strength of the noise filter; 0 is off.
     */
    public int getNoise() {
        return noise;
    }

    /**
     * Whether the baseline (drift) filter is on.
     */
    public enum Baseline {
        /**
         * Each constant carries an int code, 0 or 1, for consumers that need a number.
         */
        Off(0), On(1);

        public final int value;

        Baseline(int value) {
            this.value = value;
        }
    }

    /**
     * Precision the native filters compute with.
     */
    public enum Accuracy {
        Normal(0), High(1);

        public final int code;

        Accuracy(int code) {
            this.code = code;
        }
    }
}
