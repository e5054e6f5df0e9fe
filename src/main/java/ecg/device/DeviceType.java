/*
 * Kinds of device a DeviceInfo reports, with Unknown as its default.
 */
package ecg.device;

public enum DeviceType {
    UsbV1, UsbV2, Audio, Unknown, Emulator;
}
