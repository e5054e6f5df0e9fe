package dongle.transport;

import ecg.device.Signal;

import channels.ChannelFilters;

import dongle.util.DongleConfig;

import java.nio.ByteBuffer;

import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * Operations on a USB dongle connection: resetting it, sending from a buffer source or a raw
 * buffer, reading a block with or without waiting, and requesting samples into a receiver, which
 * can fail with UsbRequestFailedException. It also builds FilterInfo from filter settings.
 */
public interface UsbDongleLink {

    public void reset();

    public void send(ByteBufferSource source);

    public void write(ByteBuffer buffer);

    public void requestSamples(SampleReceiver receiver) throws UsbRequestFailedException;

    /**
     * Filter info is built either from channel filters or from a dongle config and signal.
     */
    public FilterInfo createFilter(ChannelFilters filters, FilterSettings filterSettings);

    public FilterInfo createFilterFor(DongleConfig dongleConfig, Signal signal, FilterSettings filterSettings, boolean unsigned);

    ByteBuffer readBlock(boolean wait);
}
