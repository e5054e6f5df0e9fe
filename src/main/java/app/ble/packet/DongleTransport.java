/*
 * Connects the USB dongle interface to a BLE connection. Outgoing requests go out as byte arrays,
 * and incoming packets come back as 64-byte or 180-byte buffers or as filtered sample frames.
 * createFilterFor must run before requestSamples, because it builds both the SignalFilter and the
 * NativeFilter that requestSamples uses. The logger is borrowed from the connection and may be
 * null.
 */
package app.ble.packet;

import android.content.Context;
import android.util.Log;

import app.ble.log.TransportLogger;
import dongle.transport.ByteBufferSource;
import dongle.transport.SampleReceiver;
import dongle.transport.UsbDongleLink;
import dongle.util.DongleConfig;
import ecg.device.Signal;
import channels.ChannelFilters;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import ru.ixrevia.bletransport.Ble4EcgDongle;
import ru.ixrevia.bletransport.ByteOrderHolder;
import ru.ixrevia.ecgdongle.model.NativeFilter;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class DongleTransport implements UsbDongleLink {
    private final DongleConnection connection;
    private final ByteBuffer shortBuffer;
    private final ByteBuffer longBuffer;

    private final Ble4EcgDongle dongle;
    private final Context context;
    private final TransportLogger logger;
    private PacketFormat format = PacketFormat.createDefault();

    SignalFilter signalFilter;
    NativeFilter nativeFilter;

    public DongleTransport(Ble4EcgDongle dongle, Context context) {
        // Two reused buffers, one for each packet length the default format defines; readBlock
        // overwrites them on every call.
        this.shortBuffer = ByteBuffer.allocate(64).order(ByteOrderHolder.byteOrder);
        this.longBuffer = ByteBuffer.allocate(180).order(ByteOrderHolder.byteOrder);
        this.dongle = dongle;
        this.context = context;
        connection = new DongleConnection(dongle, format, context);
        logger = connection.trafficLog;
    }

    /**
     * Cuts zero bytes off the end: [5,7,0,0] gives [5,7], an all-zero array gives [0], and an
     * array with no trailing zero is returned as it is.
     */
    private byte[] trimTrailingZeros(byte[] src) {
        int size = src.length - 1;
        for (; size >= 0; size--) {
            if (src[size] != 0)
                break;
        }
        if (size == src.length - 1) return src;
        byte[] b = new byte[size > 0 ? size + 1 : 1];
        System.arraycopy(src, 0, b, 0, b.length);
        return b;
    }

    /**
     * Waits up to 100 ms on this object's monitor before each send.
     */
    private void pause() {
        synchronized (this) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the connection's queue, then reads without waiting until no packet is left.
     */
    public void drainPackets() {
        connection.clearQueue();
        while (true) {
            ByteBuffer b = readBlock(false);
            if (b == null) break;
        }
    }

    @Override
    public void reset() {
        // A dongle that is not locked is only reported; the connection is still attempted.
        if (!this.dongle.isLocked()) {
            logging.Logger.logException(new RuntimeException("dongle is not locked before connecting"));
        }
        connection.connect();
    }

    @Override
    public void send(ByteBufferSource request) {
        pause();
        Log.d("bleTransport", "posting request" + request.toString());
        if (logger != null) {
            logger.logMessage("<posting request: " + request.toString());
        }
        // Pending items are cleared before writing, so later reads see only traffic that follows
        // this request.
        connection.clearQueue();
        connection.write(trimTrailingZeros(request.getBuffer().array()));
    }

    @Override
    public void write(ByteBuffer request) {
        // Only resets the buffer's position and limit; nothing is sent over the connection.
        request.clear();
    }

    @Override
    public void requestSamples(SampleReceiver target) throws UsbRequestFailedException {
        // Reads 400 ms at a time until the signal filter reports a full frame. After a timeout it
        // reconnects once and retries; a second timeout, an interrupt, or a packet whose length is
        // not format.size (180 by default) throws.
        while (!signalFilter.drain()) {
            Packet packet = null;
            try {
                packet = connection.readPacket(400);
            } catch (InterruptedException e) {
                throw new UsbRequestFailedException("null data in BLE reader");
            } catch (TimeoutException e) {
                connection.reconnect();
                try {
                    packet = connection.readPacket(400);
                } catch (InterruptedException | TimeoutException e1) {
                    throw new UsbRequestFailedException("null data in BLE reader", e1);
                }
            }
            if (packet == null || packet.data.length != format.size) {
                throw new UsbRequestFailedException("null data in BLE reader");
            }
            signalFilter.feed(packet);
        }
        int[] samples = signalFilter.takeFrame();
        nativeFilter.filter(samples);
        target.receiveSamples(samples);
    }

    @Override
    public FilterInfo createFilter(ChannelFilters filters, FilterSettings filterSettings) {
        Signal signal = filters.getSignal();
        return nativeFilter.applyFilter(signal, filterSettings);
    }

    @Override
    public FilterInfo createFilterFor(DongleConfig config, Signal signal, FilterSettings filterSettings, boolean unsigned) {
        // Any earlier native filter is released before it is replaced, and the new one is released
        // again in close.
        signalFilter = new SignalFilter(signal.getChannelCount(), signal.getRange(), format);
        if (nativeFilter != null) {
            nativeFilter.release();
        }
        nativeFilter = new NativeFilter(signal.getChannelCount(), signal.getRange());
        return nativeFilter.applyFilter(signal, filterSettings);

    }

    @Override
    public ByteBuffer readBlock(boolean needBlock) {
        Packet packet = null;
        try {
            // Waits up to 1000 ms when a block is needed, otherwise 0. Timeouts and interrupts
            // both end in a null return.
            packet = connection.readPacket(needBlock ? 1000 : 0);
        } catch (TimeoutException | InterruptedException e) {
        }
        if (packet == null) return null;
        // The packet's bytes are copied into a reused buffer before the packet is flushed, and the
        // returned buffer's position is left after the data.
        ByteBuffer buffer = packet.data.length == 64 ? shortBuffer : longBuffer;
        buffer.position(0);
        buffer.put(packet.data);
        packet.flush();
        return buffer;
    }

    public Ble4EcgDongle getDongle() {
        return this.dongle;
    }

    public void stop() {
        connection.clearWriteQueue();
    }

    public boolean isLocked() {
        return connection.isReady();
    }

    public void close() {
        connection.disconnect();
        if (nativeFilter != null) {
            nativeFilter.release();
        }
    }

}
