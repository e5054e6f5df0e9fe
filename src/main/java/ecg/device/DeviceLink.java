/*
 * Lead access with filtering, plus a readiness flag, a status and application of a filter config.
 */
package ecg.device;

import leads.Leads;

import channels.ChannelFilters;

import leads.FilterableLeads;

public interface DeviceLink extends FilterableLeads, Leads {
    boolean isReady();

    int getStatus();

    void applyConfig(ChannelFilters filters);
}
