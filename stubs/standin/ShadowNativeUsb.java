// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import leads.Lead;
import ru.ixrevia.ecgdongle.model.usb.NativeUsb;
import ru.ixrevia.ecgdongle.model.usb.exception.OpenUsbDeviceNativeException;
import ru.ixrevia.transport.filter.FilterInfo;

/**
 * Stand-in for the native library native-lib behind NativeUsb: connects to the StandInDongle
 * plugged in under the device's name, writes requests to it and reads its frames; its data reply
 * parser turns the dongle's samples into lead values with the scales it was configured with, the
 * mean of each group of groupCount samples in a row.
 */
@Implements(NativeUsb.class)
public class ShadowNativeUsb {
    private static final Map<String, StandInDongle> dongles = new ConcurrentHashMap<>();
    private static final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    private static class Connection {
        final StandInDongle dongle;
        int[] positive = new int[0];
        int[] negative = new int[0];
        double[] scale = new double[0];
        double[] offset = new double[0];
        int groupCount = 1;

        Connection(StandInDongle dongle) {
            this.dongle = dongle;
        }
    }

    static void plugIn(String deviceName, StandInDongle dongle) {
        dongles.put(deviceName, dongle);
    }

    static void unplug(String deviceName) {
        dongles.remove(deviceName);
    }

    @RealObject
    private NativeUsb realObject;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long connect(int fd, String deviceName, int interfaceId, int inEndpoint, int outEndpoint, int transferType) throws OpenUsbDeviceNativeException {
        StandInDongle dongle = dongles.get(deviceName);
        if (dongle == null)
            throw new OpenUsbDeviceNativeException("no dongle at " + deviceName);
        // as libusb does, the interface that the connection opened is claimed
        UsbDeviceConnection connection = ReflectionHelpers.getField(realObject, "connection");
        connection.claimInterface(ReflectionHelpers.<UsbInterface>getField(realObject, "usbInterface"), true);
        dongle.interfaceId = interfaceId;
        dongle.transferType = transferType;
        long handle = handles.incrementAndGet();
        connections.put(handle, new Connection(dongle));
        return handle;
    }

    @Implementation
    protected void disconnect(long handle) {
        connections.remove(handle);
    }

    @Implementation
    protected int readMessage(long handle, byte[] messageBuffer, boolean wait) {
        byte[] message = connections.get(handle).dongle.nextMessage(messageBuffer.length);
        if (message == null)
            return 0;
        System.arraycopy(message, 0, messageBuffer, 0, message.length);
        return message.length;
    }

    @Implementation
    protected void sendMessage(long handle, byte[] data) {
        connections.get(handle).dongle.receive(data);
    }

    @Implementation
    protected Object setFiltersEnabled(long handle, boolean lowFilter, boolean highFilter, int frequency, int value, int mlmPointer, int accuracy, boolean autoGain) {
        return new FilterInfo(lowFilter || highFilter, null);
    }

    @Implementation
    protected void configureDataReplyParser2(long handle, int version, int groupCount, int[] positive, int[] negative, int[] implied,
                                             double[] scale, double[] offset, int range, int bytesPerSample, boolean autoGain, boolean listenerSet) {
        Connection c = connections.get(handle);
        c.positive = positive;
        c.negative = negative;
        c.scale = scale;
        c.offset = offset;
        c.groupCount = groupCount;
    }

    /** Frames come at the dongle's sample rate, as a dongle streams them. */
    private static void pace(StandInDongle dongle) {
        try {
            dongle.awaitRate();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A frame of perChannel samples per channel, each the mean of groupCount samples in a row of
     * the dongle's, which streams at groupCount times the rate the app gets.
     */
    private static void readFrame(Connection c, int perChannel, int[] replyBuffer) {
        int channels = c.dongle.channels;
        int group = c.groupCount;
        int[] raw = c.dongle.nextFrame(perChannel * group, new int[channels * perChannel * group + 4]);
        for (int ch = 0; ch < channels; ch++) {
            for (int i = 0; i < perChannel; i++) {
                int sum = 0;
                for (int k = 0; k < group; k++)
                    sum += raw[(ch * perChannel + i) * group + k];
                replyBuffer[ch * perChannel + i] = sum / group;
            }
        }
        System.arraycopy(raw, channels * perChannel * group, replyBuffer, channels * perChannel, 3);
        pace(c.dongle);
    }

    @Implementation
    protected void readDataReply(long handle, int[] replyBuffer) {
        Connection c = connections.get(handle);
        readFrame(c, (replyBuffer.length - 4) / c.dongle.channels, replyBuffer);
    }

    /**
     * Fills the raw frame, then a float row per lead (recorded leads first, then computed ones) and
     * a double row per computed lead: II and III are channels 0 and 1.
     */
    @Implementation
    protected void readDataReply2(long handle, double[][] computed, float[][] leads, int[] replyBuffer, short[][] compressed) {
        Connection c = connections.get(handle);
        int perChannel = (replyBuffer.length - 4) / c.dongle.channels;
        readFrame(c, perChannel, replyBuffer);
        for (int i = 0; i < perChannel && i < leads[0].length; i++) {
            for (int ch = 0; ch < c.positive.length; ch++)
                leads[ch][i] = (float) ((replyBuffer[ch * perChannel + i] + c.offset[ch]) * c.scale[ch]);
            double ii = leads[0][i];
            double iii = leads[1][i];
            for (int k = 0; k < c.negative.length; k++) {
                double v = limbLead(Lead.values()[c.negative[k]], ii, iii);
                computed[k][i] = v;
                leads[c.positive.length + k][i] = (float) v;
            }
        }
    }

    private static double limbLead(Lead lead, double ii, double iii) {
        switch (lead) {
            case I:
                return ii - iii;
            case aVR:
                return iii / 2 - ii;
            case aVL:
                return ii / 2 - iii;
            default:
                return (ii + iii) / 2;
        }
    }

    @Implementation
    protected void getSessionReplyStats(long handle, int[] stats) {
        int sent = connections.get(handle).dongle.getRepliesSent();
        stats[0] = sent;
        stats[1] = sent;
        stats[2] = 0;
        stats[3] = 0;
    }

    @Implementation
    protected boolean terminateSendingRequest(long handle) {
        return true;
    }

    @Implementation
    protected void interruptReadWait(long handle) {
    }
}
