/*
 * Wraps an Android UsbDevice as a transport device and maps its vendor and product IDs to a
 * protocol version. requestPermission checks that the device is still attached, then either
 * reports an existing grant or asks the system. When a listener is given, it also restarts the
 * ConnectionManager that waits for the result. openSession chooses endpoints with
 * findBulkEndpoints and wraps them in a NativeUsb transport. It then returns a UsbV1Connection or
 * a UsbV2Connection depending on the protocol. Equality, hashing and parcelling all go through the
 * wrapped UsbDevice.
 */
package ru.ixrevia.ecgdongle.model.usb;

import config.UsbConfig;

import ecg.device.ConnectionType;
import ecg.device.DeviceSession;
import ecg.device.PermissionState;

import diagnostics.DeviceDiagnostics;

import link.ConfirmCallback;
import link.ConnectionParams;

import ru.ixrevia.ecgdongle.manager.ConnectionManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Objects;

import ru.ixrevia.transport.device.DeviceBase;
import ru.ixrevia.transport.device.IDevice;

public class DongleUsbDevice extends DeviceBase {
    private final UsbDevice usbDevice;
    /**
     * Replaced on each requestPermission call that has a listener and must ask the system; the
     * previous manager is stopped first.
     */
    private ConnectionManager connectionManager;

    public DongleUsbDevice(UsbDevice usbDevice) {
        // Rejecting null here lets equals, hashCode and the UsbManager queries dereference
        // usbDevice without checks; the Parcel constructor has no such check.
        Objects.requireNonNull(usbDevice);
        this.usbDevice = usbDevice;
    }

    /**
     * Static form of hasPermission, usable for any UsbDevice before a wrapper exists.
     */
    public static boolean hasUsbPermission(Context context, UsbDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(device);
    }

    /**
     * Stopping the old manager before creating the new one keeps at most one manager created here
     * running for this object.
     */
    private void restartManager(Context context, IDevice.PermissionListener usbConnectionListener) {
        if (connectionManager != null) {
            connectionManager.stop();
        }
        connectionManager = new ConnectionManager(context, this, usbConnectionListener);
        connectionManager.start();
    }

    private PendingIntent createPermissionIntent(Context context) {
        int apiVersion = Build.VERSION.SDK_INT;
        // From API 31 a mutability flag is required. The intent is mutable so the system can add
        // the device and grant result to it, and explicit (this app's package) so that only this
        // app receives it. The two older branches are identical.
        if(apiVersion >=31) {
            return PendingIntent.getBroadcast(context, 0, new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else if(apiVersion >= 23 ) {
            return PendingIntent.getBroadcast(context, 0, new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION"), 0);
        } else {
            return PendingIntent.getBroadcast(context, 0, new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION"), 0);
        }
    }

    /**
     * Returns the first interface with both a bulk IN and a bulk OUT endpoint. Bulk is tried only
     * on API 21+, for protocol 2 or 3, with a bulk transfer type in UsbConfig, and with at least
     * two interfaces in configuration 0. Otherwise the method falls back to interface 0 with
     * interrupt endpoints.
     */
    private UsbEndpointConfig findBulkEndpoints() {
        boolean supported = false;
        if(android.os.Build.VERSION.SDK_INT >= 21) {
            supported = true;
        }

        if(supported && protocolVersion() != 2 && protocolVersion() !=3) {
            supported = false;
        }
        if(supported && UsbConfig.transferType != UsbTransferType.Bulk) {
            supported = false;
        }
        // The && order means getConfiguration, an API 21 call, is reached only after the API check
        // has passed.
        if (supported && (!((usbDevice.getConfigurationCount() >= 1)) || usbDevice.getConfiguration(0).getInterfaceCount() <= 1)) {
            supported = false;
        }

        if (supported) {
            UsbConfiguration config = usbDevice.getConfiguration(0);
            for (int i = 0; i < config.getInterfaceCount(); i++) {
                UsbInterface inter = config.getInterface(i);
                // An interface needs at least two endpoints to hold one IN and one OUT.
                if (inter.getEndpointCount() < 2) {
                    continue;
                }

                int epIn = -1;
                int epOut = -1;
                for (int k = 0; k < inter.getEndpointCount(); k++) {
                    UsbEndpoint ep = inter.getEndpoint(k);
                    // Attribute 2 is the USB bulk transfer type, so interrupt and isochronous
                    // endpoints are skipped. If several bulk endpoints share a direction, the last
                    // one wins.
                    if (ep.getAttributes() != 2) {
                        continue;
                    }

                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        epIn = ep.getAddress();
                    } else if (ep.getDirection() == 0) {
                        epOut = ep.getAddress();
                    }
                }
                // An interface lacking either direction is skipped so that a later interface can
                // still match; if none matches, the fallback below applies.
                if (epIn == -1 || epOut == -1) {
                    continue;
                }

                return new UsbEndpointConfig(i, epIn, epOut, UsbTransferType.Bulk);
            }
        }
        // USB_DIR_IN is 0x80, so the fallback uses IN endpoint 0x81 and OUT endpoint 0x01 on
        // interface 0.
        return new UsbEndpointConfig(0, UsbConstants.USB_DIR_IN | 1, 1, UsbTransferType.Interrupt);
    }

    /**
     * Product 0x0c gives protocol 1 under either vendor; 0x0d and 0x0e give 2 and 3 only under
     * vendor 0x2c74. Any other pair gives -1, which openSession rejects.
     */
    public static int protocolVersionOf(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == 0x2c74 && usbDevice.getProductId() == 0x0c) {
            return 1;
        } else if (usbDevice.getVendorId() == 0x2c74 && usbDevice.getProductId() == 0x0d) {
            return 2;
        } else if (usbDevice.getVendorId() == 0x2c74 && usbDevice.getProductId() == 0x0e) {
            return 3;
        } else if (usbDevice.getVendorId() == 0x21e5 && usbDevice.getProductId() == 0x0c) {
            return 1;
        } else {

            return -1;
        }
    }

    public int protocolVersion() {
        return protocolVersionOf(usbDevice);
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.USB;
    }

    @Override
    public boolean isDiagnosticsEnabled(Context context) {
        return DeviceDiagnostics.getInstance(context).isEnabled();
    }

    @Override
    public boolean isSecondaryVendor() {
        return usbDevice.getVendorId() == 0x21e5;
    }

    @Override
    public boolean hasPermission(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(usbDevice);
    }

    @Override
    public boolean isWired() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DongleUsbDevice)) return false;

        DongleUsbDevice that = (DongleUsbDevice) o;

        // Comparing wrapped devices keeps equals consistent with hashCode and matches how the
        // attached-list lookups compare devices.
        return usbDevice.equals(that.usbDevice);
    }

    @Override
    public boolean isBluetooth() {
        return false;
    }

    @Override
    public int hashCode() {
        return usbDevice.hashCode();
    }

    @Override
    public PermissionState requestPermission(Context context, IDevice.PermissionListener usbConnectionListener) {
        Log.d("ecgDongleX","requestPermissions");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PendingIntent permissionIntent = createPermissionIntent(context);

        HashMap<String, UsbDevice> deviceList;
        try {
            deviceList = usbManager.getDeviceList();
        } catch (NullPointerException e) {
            Log.e("EcgDongleX", e.toString(),e);
            return PermissionState.NoDevice;
        }
        for (UsbDevice device : deviceList.values()) {

            if (device.equals(usbDevice)) {

                if(usbManager.hasPermission(usbDevice)) {
                    if(usbConnectionListener != null) {
                        usbConnectionListener.onPermissionGranted(this);
                    }
                    return PermissionState.HadPermission;
                } else {
                    // Without a listener the request is still sent but no ConnectionManager is
                    // started; ensurePermission takes this path.
                    if (usbConnectionListener != null) {
                        restartManager(context, usbConnectionListener);
                    }
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    return PermissionState.PermissionRequested;
                }
            }
        }

        return PermissionState.NoDevice;
    }

    @Override
    public DeviceSession openSession(Context context, ConnectionParams params, ConfirmCallback callback) {
        // Protocol 1 always gets the interrupt fallback, because findBulkEndpoints only tries bulk
        // for protocols 2 and 3.
        UsbEndpointConfig endpointConfig = findBulkEndpoints();
        NativeUsb transport = new NativeUsb(context, this, endpointConfig);

        switch (protocolVersion()) {
            case 1:
                UsbV1Connection usbConnection1 = new UsbV1Connection(context, usbDevice, transport, params, callback);
                // onConnectionCreated runs only after a connection object is built; an unknown
                // protocol throws before reaching it.
                onConnectionCreated();
                return usbConnection1;
            case 2:
            case 3:
                UsbV2Connection usbConnection = new UsbV2Connection(context, transport, params, callback);
                onConnectionCreated();
                return usbConnection;
            // Catches -1 from an unrecognised vendor and product pair; toString puts the device
            // and version into the message.
            default:
                throw new RuntimeException("bad device: " + toString());
        }
    }

    @Override
    public void onDeviceError(Exception e, Context context, DeviceSession session) {
        DeviceDiagnostics.reportDeviceError(context, e, session);
    }

    @Override
    public PermissionState ensurePermission(Context context) {
        // Null listener: the permission is checked or requested, but no callback fires and no
        // manager is started.
        return requestPermission(context, null);
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    @Override
    public boolean isAttached(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList;
        try {
            deviceList = usbManager.getDeviceList();
        } catch (NullPointerException e) {
            return false;
        }
        for (UsbDevice device : deviceList.values()) {
            if (device.equals(usbDevice)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public String toString() {
        return "DongleUsbDevice{" +
                "device=" + usbDevice +
                ", proto version" + protocolVersion() +
                '}';
    }

    @Override
    public boolean requiresPairing() {
        return false;
    }

    //////////// for Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the UsbDevice is written, so an instance rebuilt from a Parcel starts without a
        // connectionManager.
        dest.writeParcelable(usbDevice, flags);
    }

    public DongleUsbDevice(Parcel in) {
        // Reads back the single parcelable that writeToParcel wrote.
        usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    @Override
    public boolean requiresPermission() {
        return true;
    }

    public static final Parcelable.Creator<DongleUsbDevice> CREATOR = new Parcelable.Creator<DongleUsbDevice>() {
        @Override
        public DongleUsbDevice createFromParcel(Parcel in) {
            return new DongleUsbDevice(in);
        }

        @Override
        public DongleUsbDevice[] newArray(int size) {
            return new DongleUsbDevice[size];
        }
    };
}
