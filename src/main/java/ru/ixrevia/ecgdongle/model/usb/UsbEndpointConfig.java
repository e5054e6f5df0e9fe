/*
 * Immutable choice of interface index, IN and OUT endpoint addresses and transfer type, built by
 * DongleUsbDevice.findBulkEndpoints and handed to NativeUsb.
 */
package ru.ixrevia.ecgdongle.model.usb;

public class UsbEndpointConfig {
    public final int interfaceIndex;
    public final int inEndpointAddress;
    public final int outEndpointAddress;
    public final UsbTransferType transferType;

    public UsbEndpointConfig(int interfaceIndex, int inEndpointAddress, int outEndpointAddress, UsbTransferType transferType) {
        this.interfaceIndex = interfaceIndex;
        this.inEndpointAddress = inEndpointAddress;
        this.outEndpointAddress = outEndpointAddress;
        this.transferType = transferType;
    }
}
