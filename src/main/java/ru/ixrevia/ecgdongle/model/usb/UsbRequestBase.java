/*
 * Empty abstract base type, declaring no fields or methods.
 */
package ru.ixrevia.ecgdongle.model.usb;

public abstract class UsbRequestBase {
}
