/*
 * Request failure carrying an integer reason. Negative values are libusb-style error codes and 1
 * to 3 are local conditions, and decodeReason turns all of them into names for messages.
 * isDeviceDisconnectedReason treats only reason -4 as a lost device.
 */
package ru.ixrevia.ecgdongle.model.usb.exception;

import java.util.Locale;

import ru.ixrevia.transport.exception.RequestFailedException;

public class UsbRequestFailedException extends RequestFailedException {
    
    /**
     * Unlisted codes, including 0, give "unknown"; for example, -7 gives LIBUSB_ERROR_TIMEOUT.
     */
    public static String decodeReason(int reason) {

        switch (reason) {

            case -1:
                return "LIBUSB_ERROR_IO";
            case -2:
                return "LIBUSB_ERROR_INVALID_PARAM";
            case -3:
                return "LIBUSB_ERROR_ACCESS";
            case -4:
                return "LIBUSB_ERROR_NO_DEVICE";
            case -5:
                return "LIBUSB_ERROR_NOT_FOUND";
            case -6:
                return "LIBUSB_ERROR_BUSY";
            case -7:
                return "LIBUSB_ERROR_TIMEOUT";
            case -8:
                return "LIBUSB_ERROR_OVERFLOW";
            case -9:
                return "LIBUSB_ERROR_PIPE";
            case -10:
                return "LIBUSB_ERROR_INTERRUPTED";
            case -11:
                return "LIBUSB_ERROR_NO_MEM";
            case -12:
                return "LIBUSB_ERROR_NOT_SUPPORTED";
            case -99:
                return "LIBUSB_ERROR_OTHER";
            case 1:
                return "_exitRequested";
            case 2:
                return "UNEXPECTED_REPLY_ERROR";
            case 3:
                return "GOT_TOO_LITTRE_BYTES";
            default:
                return "unknown";
        }
    }
    
    /**
     * Stays 0 in the constructors that do not set it, so those exceptions never report a
     * disconnected device.
     */
    int reason;

    public UsbRequestFailedException() {
    }

    public int getReason() {
        return reason;
    }

    public UsbRequestFailedException(String message) {
        super(message);
    }

    public UsbRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbRequestFailedException(Throwable cause) {
        super(cause);
    }

    @Override
    public boolean isDeviceDisconnectedReason() {
        // -4 is LIBUSB_ERROR_NO_DEVICE
        return reason == -4;
    }

    /**
     * The boolean's value is not read; this constructor sets reason -4 whatever is passed.
     */
    public UsbRequestFailedException(Throwable cause, boolean no_device) {
        super(cause);
        reason = -4;
    }

    public UsbRequestFailedException(int reason) {
        // The message is built from the reason and its name; for example, -7 yields
        // "UsbRequestFailedException: -7 (LIBUSB_ERROR_TIMEOUT)".
        super(String.format(Locale.US, "%s: %d (%s)", UsbRequestFailedException.class.getSimpleName(), reason, decodeReason(reason)));
        this.reason = reason;
    }

    public UsbRequestFailedException(int reason, String detailedMessage) {
        // The caller's detailed message goes to the base class with the reason, in place of the
        // formatted one.
        super(reason, detailedMessage);
        this.reason = reason;
    }
}
