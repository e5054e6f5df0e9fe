/*
 * Represents a BLE dongle as a parcelable device entry for the transport layer. It reports fixed
 * capabilities: a BLE4 connection, no pairing, no reconnect and no socket. It also treats
 * permission as already held. openSession wraps the device in a DongleTransport and a UsbDongleV2
 * session. isEnabled combines a local flag with whether the shared BleTransport currently holds
 * this dongle, and only the BluetoothDevice goes into a parcel.
 */
package ru.ixrevia.bletransport;

import app.ble.packet.DongleTransport;
import app.ble.packet.UsbDongleV2;

import ecg.device.ConnectionType;
import ecg.device.DeviceSession;
import ecg.device.PermissionState;

import link.ConfirmCallback;
import link.ConnectionParams;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ru.ixrevia.transport.device.DeviceBase;
import ru.ixrevia.transport.device.IDevice;

import ecg.bluetooth.BleTransport;

@SuppressLint("MissingPermission")
public class Ble4EcgDongle extends DeviceBase
{
    /**
     * Rebuilds instances through the Parcel constructor, so enabled always restarts as true after
     * unparceling.
     */
    public static final Parcelable.Creator<Ble4EcgDongle> CREATOR = new Parcelable.Creator<Ble4EcgDongle>()
    {
        @Override
        public Ble4EcgDongle createFromParcel(Parcel in)
        {
            return new Ble4EcgDongle(in);
        }


        public Ble4EcgDongle[] newArray(int size)
        {
            return new Ble4EcgDongle[size];
        }
    };
    private final BluetoothDevice device;
    /**
     * Volatile, so a value written by setEnabled is seen by other threads that later call
     * isEnabled.
     */
    private volatile boolean enabled = true;


    public Ble4EcgDongle(BluetoothDevice device)
    {
        this.device = device;
    }


    /**
     * Accepts three exact names or any name containing "dongle" in any letter case, so "MyDongle"
     * matches. A device with no name is rejected.
     */
    public static boolean matchesDongleName(BluetoothDevice device)
    {
        final String name = device.getName();
        if (name == null)
            return false;

        return "ECGDONGLE".equals(name) || "BLE_Dongle".equals(name) || "RN_BLE".equals(name) || name.toLowerCase().contains("dongle");
    }

    @Override
    public ConnectionType getConnectionType()
    {
        return ConnectionType.BLE4;
    }


    @Override
    public boolean isWriteOnly()
    {
        return false;
    }


    @Override
    public boolean isSupported()
    {
        return true;
    }


    @Override
    public boolean requiresPairing()
    {
        return false;
    }


    @Override
    public boolean hasPermission(Context context)
    {
        return true;
    }


    @Override
    public boolean supportsReconnect()
    {
        return false;
    }


    @Override
    public boolean usesSocket()
    {
        return false;
    }


    @Override
    public PermissionState requestPermission(Context context, IDevice.PermissionListener reconnectCallback)
    {
        // Calls the listener synchronously before returning, so the caller receives the callback
        // during this call.
        reconnectCallback.onPermissionGranted(this);
        return PermissionState.HadPermission;
    }


    @Override
    public DeviceSession openSession(Context context, ConnectionParams params, ConfirmCallback callback)
    {
        // onConnectionCreated runs only after both objects are built, so a constructor exception
        // skips it.
        final DongleTransport transport = new DongleTransport(this, context);
        final UsbDongleV2 session = new UsbDongleV2(context, transport, params, callback);
        onConnectionCreated();
        return session;
    }


    @Override
    public void onDeviceError(Exception exception, Context context, DeviceSession connection)
    {
    }


    @Override
    public PermissionState ensurePermission(Context context)
    {
        return PermissionState.HadPermission;
    }


    @Override
    public boolean isEnabled(Context context)
    {
        return enabled && BleTransport.getInstance(context).hasDongle(this);
    }


    public BluetoothDevice getDevice()
    {
        return device;
    }


    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


    public Ble4EcgDongle(Parcel in)
    {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        enabled = true;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    /**
     * Writes only the device, and the Parcel constructor must read it back in the same order.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(device, flags);
    }
}
