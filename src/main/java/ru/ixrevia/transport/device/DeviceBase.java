/*
 * Holds defaults and shared state for concrete devices. Subclasses must still supply the
 * connection type, pairing, permission handling and openSession. The device info and request
 * result are plain volatile slots, set by whoever learns them and read by sessions. Several
 * defaults are tied to others, so overriding one changes the others.
 */
package ru.ixrevia.transport.device;

import android.content.Context;

import ecg.device.ConnectionType;
import ecg.device.DeviceInfo;
import ecg.device.DeviceSession;
import ecg.device.RequestResult;

/**
 * Common state of a device: the info and the access-code result its sessions read, and the lock
 * that a session takes when it is opened. Defaults suit a device that needs no special handling.
 */
public abstract class DeviceBase implements IDevice {
    /**
     * All three fields are volatile, so a value written on one thread is seen on another without
     * locking.
     */
    private volatile DeviceInfo deviceInfo;
    private volatile RequestResult requestResult;
    private volatile boolean locked;

    /**
     * isUsb and isBluetooth both derive from getConnectionType, and isChargingRestricted derives
     * from isUsb.
     */
    @Override
    public boolean isUsb() {
        return getConnectionType() == ConnectionType.USB;
    }

    @Override
    public boolean isBluetooth() {
        return getConnectionType() == ConnectionType.BLE4;
    }

    @Override
    public boolean isWired() {
        return false;
    }

    @Override
    public boolean isWriteOnly() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isSecondaryVendor() {
        return false;
    }

    /**
     * Follows isSupported, so a subclass that reports no support is also not ready unless it
     * overrides this.
     */
    @Override
    public boolean isReady() {
        return isSupported();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * A USB dongle shares the phone's socket, so it cannot record while a charger is plugged in.
     */
    @Override
    public boolean isChargingRestricted() {
        return isUsb();
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    /**
     * Follows isEnabled, so overriding isEnabled also changes whether the device counts as
     * attached.
     */
    @Override
    public boolean isAttached(Context context) {
        return isEnabled(context);
    }

    @Override
    public boolean isDiagnosticsEnabled(Context context) {
        return false;
    }

    @Override
    public boolean requiresPermission() {
        return false;
    }

    @Override
    public boolean supportsReconnect() {
        return false;
    }

    @Override
    public boolean usesSocket() {
        return false;
    }

    /**
     * Errors are ignored by default; a subclass overrides this to react.
     */
    @Override
    public void onDeviceError(Exception exception, Context context, DeviceSession session) {
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public RequestResult getRequestResult() {
        return requestResult;
    }

    @Override
    public void setRequestResult(RequestResult result) {
        this.requestResult = result;
    }

    /**
     * Once onConnectionCreated has run, this stays true; nothing in this class clears it.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Called by openSession once the session exists: the device is now held by it.
     */
    protected void onConnectionCreated() {
        locked = true;
    }
}
