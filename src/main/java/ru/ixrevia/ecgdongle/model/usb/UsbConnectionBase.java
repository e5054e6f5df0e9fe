/*
 * Finds one dongle's USB interface and its in and out endpoints, then opens a device connection
 * through the system UsbManager. connect first looks for the interface whose id equals the
 * configured interfaceIndex and for endpoints at the configured addresses. If that throws, it
 * falls back to the first interface and picks endpoints by direction. The chosen handles sit in
 * protected fields that subclasses use for transfers, and isConnected combines the open connection
 * with the subclass's isOperational.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import lombok.SneakyThrows;
import dongle.transport.UsbDongleLink;
import ru.ixrevia.ecgdongle.model.usb.exception.InitialiseUsbException;

/**
 * Holds the Android USB handles for one dongle. connect picks the interface and in/out endpoints
 * and opens the connection; disconnect releases it.
 */
public abstract class UsbConnectionBase implements UsbDongleLink {
    protected final UsbManager usbManager;
    /**
     * Null until connect opens the device, and null again after disconnect.
     */
    protected UsbDeviceConnection connection;
    protected UsbInterface usbInterface;
    /**
     * Set during connect, by address or by direction; disconnect does not reset either endpoint
     * field.
     */
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;
    protected final UsbDevice usbDevice;
    /**
     * Supplies the interface id and the two endpoint addresses tried first by connect.
     */
    protected final UsbEndpointConfig settings;
    private final DongleUsbDevice dongleDevice;

    public UsbConnectionBase(Context context, DongleUsbDevice device, UsbEndpointConfig settings) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.usbDevice = device.getDevice();
        this.dongleDevice = device;
        this.settings = settings;
    }

    public abstract void interruptRead();
    public abstract void terminateSend();
    public abstract boolean isOperational();
    public abstract UsbSessionStats getSessionStats();

    /**
     * Takes the first interface whose id equals settings.interfaceIndex and scans its endpoints.
     * An endpoint matching inEndpointAddress becomes inEndpoint, otherwise one matching
     * outEndpointAddress becomes outEndpoint, and a later match replaces an earlier one. Throws
     * when no interface matches or either endpoint is missing, and connect treats that as the cue
     * to fall back.
     */
    private void selectEndpointsByAddress() throws InitialiseUsbException {
        for (int count = 0; count < usbDevice.getInterfaceCount(); count++) {
            if (usbDevice.getInterface(count).getId() == this.settings.interfaceIndex) {
                this.usbInterface = usbDevice.getInterface(count);
                break;
            }
        }

        if (this.usbInterface == null)
            throw new InitialiseUsbException("Error selecting interface by id");

        int endpointCount = this.usbInterface.getEndpointCount();
        for (int j = 0; j < endpointCount; j++) {
            UsbEndpoint endpoint = this.usbInterface.getEndpoint(j);
            if (endpoint.getAddress() == this.settings.inEndpointAddress)
                inEndpoint = endpoint;
            else if (endpoint.getAddress() == this.settings.outEndpointAddress)
                outEndpoint = endpoint;
        }

        if (inEndpoint == null || outEndpoint == null)
            throw new InitialiseUsbException("Error selecting endpoints by addresses");
    }

    /**
     * Fallback used by connect: takes interface 0 and assigns endpoints by direction. With several
     * IN or OUT endpoints, the last one of each direction wins. Throws when the device has no
     * interfaces or the interface lacks either direction.
     */
    private void selectEndpointsByDirection() throws InitialiseUsbException {
        if(usbDevice.getInterfaceCount() == 0)
            throw new InitialiseUsbException("device has no interfaces");

        this.usbInterface = usbDevice.getInterface(0);
        if (usbInterface == null) {
            throw new InitialiseUsbException("Error getting device interfaces");
        }

        int endpointCount = usbInterface.getEndpointCount();

        for (int j = 0; j < endpointCount; j++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                inEndpoint = endpoint;
            else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                outEndpoint = endpoint;
        }

        if (inEndpoint == null || outEndpoint == null)
            throw new InitialiseUsbException("Error selecting endpoints by directions");
    }

    public DongleUsbDevice getDevice() {
        return dongleDevice;
    }

    public boolean isConnected() {
        // Connected means an open connection and a transfer the subclass reports as operational.
        return connection != null && isOperational();
    }

    @SneakyThrows
    public void connect() {
        if (usbDevice == null) {
            throw new InitialiseUsbException("Device not connected while initialising");
        }

        // Endpoints are chosen before openDevice, so a device with no usable endpoints is never
        // opened. A failure in the address pass is swallowed, while one in the direction pass
        // propagates.
        try {
            selectEndpointsByAddress();
        }
        catch (InitialiseUsbException e) {
            selectEndpointsByDirection();
        }

        // Both an IllegalArgumentException and a null return end in InitialiseUsbException, so
        // connection is non-null whenever connect returns normally.
        try {
            connection = usbManager.openDevice(usbDevice);
        } catch (IllegalArgumentException e) {
            throw new InitialiseUsbException("Error opening device: device does not exist or is restricted", e);
        }
        if (connection == null)
            throw new InitialiseUsbException("Opened connection was null");
    }

    /**
     * Does nothing when no connection is open. Afterwards connection and interface are null, so
     * connect must run again before use.
     */
    public void disconnect() {
        if (connection != null) {
            Log.d("EcgDongleConnectionBase", "releasing connection");
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            this.usbInterface = null;
        }
    }
}
