/*
 * Maps the interrupt and bulk USB transfer kinds to the integer codes getTypeCode returns.
 */
package ru.ixrevia.ecgdongle.model.usb;

public enum UsbTransferType {
    Interrupt(3), Bulk(2);

    private final int typeCode;

    UsbTransferType(int typeCode) {

        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
