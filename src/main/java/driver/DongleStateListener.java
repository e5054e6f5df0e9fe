/*
 * Receives each transition with the states before and after it, and receives events as
 * DongleStatus values.
 */
package driver;

/**
 * Hears of a driver's state changes and events.
 */
public interface DongleStateListener {
    void onDongleStateChanged(Dongle dongle, DongleState fromState, DongleState toState);

    void onDongleEvent(Dongle dongle, DongleStatus status);
}
