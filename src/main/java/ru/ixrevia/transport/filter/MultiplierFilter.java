/*
 * Holds the median multiplier for the signal.
 */
package ru.ixrevia.transport.filter;

/**
 * Scales the signal by the device's median factor.
 */
public class MultiplierFilter extends Filter {
    public final int median;

    public MultiplierFilter(int median) {
        this.median = median;
    }
}
