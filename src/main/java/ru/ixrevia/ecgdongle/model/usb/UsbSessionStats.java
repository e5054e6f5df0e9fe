/*
 * Immutable snapshot of four USB reply counters, exposed through Limits and toString;
 * AbstractUsbDongle.release hands it to DongleStorage.
 */
package ru.ixrevia.ecgdongle.model.usb;

import ecg.device.Limits;

public class UsbSessionStats implements Limits {

    private final int gotReplies;
    private final int sessionGotReplies;
    private final int lostReplies;
    private final int lostReplyFacts;

    /**
     * Expects at least four entries in the order got, session got, lost, lost facts; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public UsbSessionStats(int[] stats) {
        gotReplies = stats[0];
        sessionGotReplies = stats[1];
        lostReplies = stats[2];
        lostReplyFacts = stats[3];
    }

    /**
     * Limits mapping: min is lost replies, max is lost-reply facts, and default is got replies;
     * sessionGotReplies appears only in toString.
     */
    @Override
    public int getMin() {
        return lostReplies;
    }

    @Override
    public int getMax() {
        return lostReplyFacts;
    }

    @Override
    public int getDefault() {
        return gotReplies;
    }

    @Override
    public String toString() {
        return "UsbSessionStats{" +
                "gotReplies=" + gotReplies +
                ", sessionGotReplies=" + sessionGotReplies +
                ", lostReplies=" + lostReplies +
                ", lostReplyFacts=" + lostReplyFacts +
                '}';
    }

    public UsbSessionStats() {
        this.gotReplies = 0;
        this.sessionGotReplies = 0;
        this.lostReplies = 0;
        this.lostReplyFacts = 0;
    }
}
