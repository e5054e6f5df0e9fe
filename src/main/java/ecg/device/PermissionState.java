/*
 * Permission states for device access, from no device to an unsupported one.
 */
package ecg.device;

public enum PermissionState {
    NoDevice,
    PermissionRequested,
    HadPermission,
    UnsupportedDevice
}
