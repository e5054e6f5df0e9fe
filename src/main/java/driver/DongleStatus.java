/*
 * Values reported through DongleStateListener.onDongleEvent and read back through
 * Dongle.getStopReason.
 */
package driver;

/**
 * Outcome of a dongle operation: why a research could not start or stopped, or a dongle event.
 */
public enum DongleStatus {
    ShouldReconnectDevice,
    DisconnectedWhileCommunicating,
    DongleAlreadyScanning,
    BadData,
    StopRequested
}
