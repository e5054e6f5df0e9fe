/*
 * Holds one packet of integer samples and converts them to lead values using per-channel
 * calibration from the SettingsV2 reached through filters. Each raw sample is divided by average
 * times maxValue, shifted by its channel's offset from rawValues, and multiplied by its channel's
 * factor from sums. A lead that the layout maps straight to one channel is simply that converted
 * channel. Otherwise, leads I, aVR, aVL and aVF are combined from converted channels 0 and 1. The
 * double and float methods follow identical steps.
 */
package device.protocol.v2;

import ecg.device.ChannelConfig;
import leads.FilterableLeads;
import device.protocol.LeadsData;
import device.settings.SettingsV2;
import ecg.device.BaseSignal;
import ecg.device.Signal;
import leads.IntLeadValues;
import leads.Lead;
import leads.LeadValues;

import java.nio.ByteBuffer;

public class FilteredEcgLeadsData extends LeadsData implements IntLeadValues, LeadValues, FilterableLeads {

    public FilteredEcgLeadsData(ByteBuffer packetWithoutReportNumber) {
        // Fixes two channels, with the samples per channel taken from SettingsV2 for that channel
        // count.
        super(packetWithoutReportNumber, 2, SettingsV2.getSamplesPerChannel(2));
        parse(packetWithoutReportNumber);
    }

    public FilteredEcgLeadsData(ByteBuffer packetWithoutReportNumber, Signal signal, ChannelConfig channelConfig) {
        super(packetWithoutReportNumber, signal, channelConfig);
        parse(packetWithoutReportNumber);
    }

    public FilteredEcgLeadsData(Signal signal, ChannelConfig channelConfig) {
        super(signal, channelConfig);
    }

    @Override
    public void computeLeads(Lead lead, int offset, int n, double[] output, int outOffset) {
        // filters must be set and its signal must be a SettingsV2. There is no zero-fill fallback
        // here: with filters null this line throws NullPointerException, and another signal type
        // throws ClassCastException.
        BaseSignal dsc = (SettingsV2) filters.getSignal();
        // For example, average 4 and maxValue 2048 give a step of 1/8192, so a raw sample of 8192
        // normalizes to 1.0 before the offset and factor are applied.
        double minV1 = 1.0f / (dsc.average * dsc.maxValue);
        // A non-negative index means the layout records this lead directly on that channel. A
        // negative index falls through to the two-channel formulas below.
        int chIndex = dsc.getLayout().getChannelIndex(lead);
        // the lead is recorded directly on one channel
        if (chIndex >= 0) {
            int[] ch = rawValues[chIndex];
            double koeff = dsc.sums[chIndex];
            double rawValue = dsc.rawValues[chIndex];
            for (int i = offset; i < n; i++) {
                // For example, raw 8192 with step 1/8192, offset 0.5 and factor 2 yields (1.0 +
                // 0.5) * 2 = 3.0.
                output[outOffset++] = (ch[i] * minV1 + rawValue) * koeff;
            }
            return;
        }

        // Only leads I, aVR, aVL and aVF have formulas here. Any other lead without a direct
        // channel leaves output unchanged.
        int[] ch1 = rawValues[0];
        int[] ch2 = rawValues[1];
        double koef1 = dsc.sums[0];
        double koef2 = dsc.sums[1];
        double rawV1 = dsc.rawValues[0];
        double rawV2 = dsc.rawValues[1];
        switch (lead) {
            case I: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = (ch1[i] * minV1 + rawV1) * koef1 - (ch2[i] * minV1 + rawV2) * koef2;
                }
            }
            break;
            case aVR: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = (ch2[i] * minV1 + rawV2) * koef2 / 2 - (ch1[i] * minV1 + rawV1) * koef1;
                }
            }
            break;
            case aVL: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = (ch1[i] * minV1 + rawV1) * koef1 / 2 - (ch2[i] * minV1 + rawV2) * koef2;
                }
            }
            break;
            case aVF: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = ((ch1[i] * minV1 + rawV1) * koef1 + (ch2[i] * minV1 + rawV2) * koef2) / 2;
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void computeLeadsFloat(Lead lead, int beginSample, int endSample, float[] output, int outOffset) {
        BaseSignal dsc = (SettingsV2) filters.getSignal();
        // Uses the same normalization step as the double path, kept in float.
        float minV1 = 1.0f / (dsc.average * dsc.maxValue);

        int chIndex = dsc.getLayout().getChannelIndex(lead);
        // the lead is recorded directly on one channel
        if (chIndex >= 0) {
            int[] ch = rawValues[chIndex];
            float koeff = (float) dsc.sums[chIndex];
            float rawValue = (float)dsc.rawValues[chIndex];
            // endSample is not clamped to the channel length here, so it must not exceed that
            // length.
            for (int i = beginSample; i < endSample; i++) {
                output[outOffset++] = (ch[i] * minV1 + rawValue) * koeff;
            }
            return;
        }

        int[] ch1 = rawValues[0];
        int[] ch2 = rawValues[1];
        float koef1 = (float) dsc.sums[0];
        float koef2 = (float) dsc.sums[1];
        float rawV1 = (float) dsc.rawValues[0];
        float rawV2 = (float) dsc.rawValues[1];
        switch (lead) {
            case I: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = (ch1[i] * minV1 + rawV1) * koef1 - (ch2[i] * minV1 + rawV2) * koef2;
                }
            }
            break;
            case aVR: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = (ch2[i] * minV1 + rawV2) * koef2 / 2 - (ch1[i] * minV1 + rawV1) * koef1;
                }
            }
            break;
            case aVL: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = (ch1[i] * minV1 + rawV1) * koef1 / 2 - (ch2[i] * minV1 + rawV2) * koef2;
                }
            }
            break;
            case aVF: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = ((ch1[i] * minV1 + rawV1) * koef1 + (ch2[i] * minV1 + rawV2) * koef2) / 2;
                }
            }
            break;
            default:
                break;
        }
    }
}
