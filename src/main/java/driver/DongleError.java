/*
 * A single value, for a rejected access code.
 */
package driver;

/**
 * Why a driver stopped with an error the user must be told of.
 */
public enum DongleError {
    BadAccessCode
}
