/*
 * The state values passed to DongleStateListener as the from and to states.
 */
package driver;

/**
 * Where a driver is: not started, opening the device's session, streaming a research, or stopped.
 */
public enum DongleState {
    Idle,
    Connecting,
    Scanning,
    Stopped
}
