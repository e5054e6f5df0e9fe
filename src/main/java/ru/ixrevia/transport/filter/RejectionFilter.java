/*
 * A notch filter with fixed settings: frequency in hertz, offset, quality and order, none of them
 * changeable after construction.
 */
package ru.ixrevia.transport.filter;

/**
 * Mains rejection (notch) filter at a frequency in hertz.
 */
public class RejectionFilter extends Filter {
    public final int frequency;
    public final int offset;
    public final int quality;
    public final int order;

    public RejectionFilter(int frequency, int offset, int quality, int order) {
        this.frequency = frequency;
        this.offset = offset;
        this.quality = quality;
        this.order = order;
    }
}
