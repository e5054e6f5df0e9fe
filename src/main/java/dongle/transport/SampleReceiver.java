package dongle.transport;

import ecg.device.DeviceLink;

/**
 * A device link that also accepts arrays of int samples; UsbDongleLink.requestSamples delivers
 * into one.
 */
public interface SampleReceiver extends DeviceLink {
    void receiveSamples(int[] samples);
}
