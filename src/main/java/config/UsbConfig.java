/*
 * Holds one mutable static setting, which is Bulk unless code elsewhere assigns another
 * UsbTransferType.
 */
package config;

import ru.ixrevia.ecgdongle.model.usb.UsbTransferType;

/**
 * USB transfer settings: the transfer type that protocol 2 and 3 dongles are driven with when
 * they offer bulk endpoints.
 */
public final class UsbConfig {
    private UsbConfig() {
    }

    public static UsbTransferType transferType = UsbTransferType.Bulk;
}
