/*
 * Thrown when the native layer fails to open the USB device.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

/**
 * The native USB layer could not open the device.
 */
public class OpenUsbDeviceNativeException extends Exception {
    public OpenUsbDeviceNativeException(String message) {
        super(message);
    }
}
