/*
 * Ways a device can be connected, listed as enum constants.
 */
package ecg.device;

public enum ConnectionType {
    USB,
    Jack,
    Microphone,
    BLE4,
    Virtual
}
