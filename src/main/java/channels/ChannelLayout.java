/*
 * Holds one shared layout for each of the 2, 3, 4 and 8 channel devices. The constructor appends
 * the four limb leads computed from II and III after the recorded ones. The index lookups search
 * the recorded list, the full list or the computed list.
 */
package channels;

import java.util.Arrays;

import leads.Lead;

/**
 * Which lead each device channel records, and which leads are computed from channels 0 (II) and
 * 1 (III). getLeads lists the recorded leads in channel order, then the computed ones.
 */
public final class ChannelLayout {
    private static final Lead[] LIMB_COMPUTED = {Lead.I, Lead.aVR, Lead.aVL, Lead.aVF};

    public static final ChannelLayout Channels2 = new ChannelLayout(Lead.II, Lead.III);
    public static final ChannelLayout Channels3 = new ChannelLayout(Lead.II, Lead.III, Lead.V1);
    public static final ChannelLayout Channels4 = new ChannelLayout(Lead.II, Lead.III, Lead.V1, Lead.V2);
    public static final ChannelLayout Channels8 = new ChannelLayout(Lead.II, Lead.III, Lead.V1, Lead.V2, Lead.V3, Lead.V4, Lead.V5, Lead.V6);

    private final Lead[] channels;
    private final Lead[] leads;

    private ChannelLayout(Lead... channels) {
        this.channels = channels;
        // copyOf pads the array with nulls to the full length, and arraycopy then fills them;
        // Channels3 gives II, III, V1, I, aVR, aVL, aVF, seven leads in all.
        this.leads = Arrays.copyOf(channels, channels.length + LIMB_COMPUTED.length);
        System.arraycopy(LIMB_COMPUTED, 0, leads, channels.length, LIMB_COMPUTED.length);
    }

    /**
     * Only these four counts have a layout; a count of 6 or 0 throws IllegalArgumentException.
     */
    public static ChannelLayout of(int channelCount) {
        switch (channelCount) {
            case 2:
                return Channels2;
            case 3:
                return Channels3;
            case 4:
                return Channels4;
            case 8:
                return Channels8;
            default:
                throw new IllegalArgumentException("no layout for channels: " + channelCount);
        }
    }

    public Lead[] getLeads() {
        return leads;
    }

    /**
     * The recorded leads, in channel order.
     */
    public Lead[] getPositiveLeads() {
        return channels;
    }

    /**
     * The leads computed from channels 0 and 1.
     */
    public Lead[] getNegativeLeads() {
        return LIMB_COMPUTED;
    }

    /**
     * Returns the same array as getLeads: the recorded and the computed leads together.
     */
    public Lead[] getImpliedLeads() {
        return leads;
    }

    public Lead[] getComputedLeads() {
        return LIMB_COMPUTED;
    }

    /**
     * The channel that records the lead, or -1 for a computed lead.
     */
    public int getChannelIndex(Lead lead) {
        return find(channels, lead);
    }

    /**
     * Gives the position in the full list: for Channels2, aVR is 3 and III is 1; a lead that is
     * absent gives -1.
     */
    public int indexOf(Lead lead) {
        return find(leads, lead);
    }

    public int indexOfComputed(Lead lead) {
        return find(LIMB_COMPUTED, lead);
    }

    /**
     * A linear search by reference, where the first match wins. Example for getChannelIndex on
     * Channels4: V2 gives 3 and aVR gives -1.
     */
    private static int find(Lead[] list, Lead lead) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == lead)
                return i;
        }
        return -1;
    }
}
