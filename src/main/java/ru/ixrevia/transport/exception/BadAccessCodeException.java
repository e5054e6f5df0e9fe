/*
 * Thrown when the device's access code does not match the required one.
 */
package ru.ixrevia.transport.exception;

/**
 * The device's access code differs from the one the research requires.
 */
public class BadAccessCodeException extends Exception {
    public BadAccessCodeException() {
        super("bad access code");
    }
}
