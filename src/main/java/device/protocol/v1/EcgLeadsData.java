/*
 * Holds one packet of two-channel integer ECG samples and derives the six limb leads from them.
 * The constructors that take a packet call parse on it. The first of these fixes the layout at 2
 * channels and 15 samples per channel, while the signal-only constructor builds an instance
 * without parsing. computeLeads and computeLeadsFloat apply the same lead formulas, scaling
 * channel 0 by the first channel's factor and channel 1 by the second's. The double path takes
 * that factor from getScale and the float path from getUnit.
 */
package device.protocol.v1;

import ecg.device.ChannelConfig;
import leads.FilterableLeads;
import device.protocol.LeadsData;
import ecg.device.Signal;
import channels.ChannelFilters;
import leads.IntLeadValues;
import leads.Lead;
import leads.LeadValues;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EcgLeadsData extends LeadsData implements IntLeadValues, LeadValues, FilterableLeads {

    public EcgLeadsData(ByteBuffer packetWithoutReportNumber) {
        super(packetWithoutReportNumber, 2, 15);
        parse(packetWithoutReportNumber);
    }

    public EcgLeadsData(ByteBuffer packetWithoutReportNumber, Signal signal, ChannelConfig channelConfig) {
        super(packetWithoutReportNumber, signal, channelConfig);
        parse(packetWithoutReportNumber);
    }

    public EcgLeadsData(Signal signal, ChannelConfig channelConfig) {
        super(signal, channelConfig);
    }

    @Override
    public void computeLeads(Lead lead, int offset, int n, double[] output, int outOffset) {
        // Channel 0 alone gives lead II and channel 1 alone gives lead III, and every other lead
        // is combined from these two scaled values.
        int[] ch1 = rawValues[0];
        int[] ch2 = rawValues[1];
        ChannelFilters filters = this.filters;
        // Without filters there is no scale factor, so the output range is zero-filled instead.
        // The fill length, n - offset, matches the number of values the loops would write.
        if (filters == null) {
            Arrays.fill(output, outOffset, outOffset + n - offset, 0);
            return;
        }
        final double minV1 = filters.channels[0].getScale();
        final double minV2 = filters.channels[1].getScale();
        switch (lead) {
            case I: {
                // The loop runs from offset up to n, so n is an end index, not a count. For
                // example, offset 3 and n 10 write seven values starting at outOffset.
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = ch1[i] * minV1 - ch2[i] * minV2;
                }
            }
            break;
            case II: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = ch1[i] * minV1;
                }
            }
            break;
            case III: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = ch2[i] * minV2;
                }
            }
            break;
            case aVR: {
                for (int i = offset; i < n; i++) {
                    // aVR here is half the scaled channel 1 minus the scaled channel 0. For
                    // example, scaled values 1.0 and 0.4 give 0.2 - 1.0 = -0.8.
                    output[outOffset++] = ch2[i] * minV2 / 2 - ch1[i] * minV1;
                }
            }
            break;
            case aVL: {
                for (int i = offset; i < n; i++) {
                    output[outOffset++] = ch1[i] * minV1 / 2 - ch2[i] * minV2;
                }
            }
            break;
            case aVF: {
                for (int i = offset; i < n; i++) {
                    // aVF averages the two scaled channels: scaled values 1.0 and 0.4 give 0.7.
                    output[outOffset++] = (ch1[i] * minV1 + ch2[i] * minV2) / 2;
                }
            }
            break;
            // Any lead other than the six handled above leaves output untouched.
            default:
                break;
        }
    }

    @Override
    public void computeLeadsFloat(Lead lead, int beginSample, int endSample, float[] output, int outOffset) {
        int[] ch1 = rawValues[0];
        int[] ch2 = rawValues[1];
        // Unlike computeLeads, this method clamps endSample to the packet length and returns early
        // when no samples remain. For example, begin 12 and end 20 on a 15-sample packet read
        // samples 12 to 14 only.
        if (endSample > ch1.length) {
            endSample = ch1.length;
            if (beginSample >= endSample) {
                return;
            }
        }
        ChannelFilters filters = this.filters;
        if (filters == null) {
            Arrays.fill(output, outOffset, outOffset + endSample - beginSample, 0);
            return;
        }

        // This float path takes the factor from getUnit, whereas computeLeads uses getScale.
        float minV1 = filters.channels[0].getUnit();
        float minV2 = filters.channels[1].getUnit();
        switch (lead) {
            case I: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = ch1[i] * minV1 - ch2[i] * minV2;
                }
            }
            break;
            case II: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = ch1[i] * minV1;
                }
            }
            break;
            case III: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = ch2[i] * minV2;
                }
            }
            break;
            case aVR: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = ch2[i] * minV2 / 2 - ch1[i] * minV1;
                }
            }
            break;
            case aVL: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = ch1[i] * minV1 / 2 - ch2[i] * minV2;
                }
            }
            break;
            case aVF: {
                for (int i = beginSample; i < endSample; i++) {
                    output[outOffset++] = (ch1[i] * minV1 + ch2[i] * minV2) / 2;
                }
            }
            break;
            default:
                break;
        }
    }
}
