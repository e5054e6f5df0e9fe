/*
 * Describes an ECG device to the rest of the app: how it connects, which checks it passes, how
 * access is obtained and how a session opens. The device also carries the info and request result
 * that sessions read and write. Because it is Parcelable, a device travels in intents and page
 * arguments.
 */
package ru.ixrevia.transport.device;

import android.content.Context;
import android.os.Parcelable;

import ecg.device.ConnectionType;
import ecg.device.DeviceInfo;
import ecg.device.DeviceSession;
import ecg.device.PermissionState;
import ecg.device.RequestResult;
import link.ConfirmCallback;
import link.ConnectionParams;

/**
 * An ECG device the app can record from: how it is reached, its permission, and the session it
 * opens. Parcelable so pages and intents can carry it.
 */
public interface IDevice extends Parcelable {
    /**
     * The connection type decides isUsb and isBluetooth in DeviceBase.
     */
    ConnectionType getConnectionType();

    boolean isUsb();

    boolean isBluetooth();

    boolean isWired();

    boolean isWriteOnly();

    boolean isSupported();

    boolean isSecondaryVendor();

    boolean isReady();

    boolean isOnline();

    boolean isChargingRestricted();

    boolean isEnabled(Context context);

    boolean isAttached(Context context);

    boolean isDiagnosticsEnabled(Context context);

    boolean requiresPermission();

    boolean requiresPairing();

    boolean supportsReconnect();

    boolean usesSocket();

    boolean hasPermission(Context context);

    /**
     * Asks for access to the device. The listener hears of it once access is granted, at once or
     * later.
     */
    PermissionState requestPermission(Context context, PermissionListener listener);

    PermissionState ensurePermission(Context context);

    DeviceSession openSession(Context context, ConnectionParams params, ConfirmCallback callback);

    void onDeviceError(Exception exception, Context context, DeviceSession session);

    DeviceInfo getDeviceInfo();

    void setDeviceInfo(DeviceInfo deviceInfo);

    RequestResult getRequestResult();

    void setRequestResult(RequestResult result);

    /**
     * Receives the device once access is granted; ConnectionManager, for example, calls it from
     * its permission receiver.
     */
    interface PermissionListener {
        void onPermissionGranted(IDevice device);
    }
}
