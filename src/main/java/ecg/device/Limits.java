/*
 * Integer range described by a minimum, a maximum and a default.
 */
package ecg.device;

public interface Limits {
    int getMin();

    int getMax();

    int getDefault();
}
