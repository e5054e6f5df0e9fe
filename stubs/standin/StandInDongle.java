// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Stand-in for an ECG dongle's firmware, protocol v1 or v2: it answers each request frame written
 * to it with the reply frames of DongleReplies, and while a research runs it streams data of a
 * generated ECG-like signal at its sample rate. Used behind the USB and BLE stand-ins.
 */
public class StandInDongle {
    public static final int RUNNING = 0x01;
    public static final int STARTED_MODE = 0x0F;
    private static final int V1_FREQUENCY = 500;

    public final int protocol;
    public final int channels;
    public final UUID uuid = new UUID(0x1122334455667788L, 0x0102030405060708L);
    public long serial = 0x00C0FFEE12345678L;
    public int firmware;
    /** Whether a start is followed by the settings packets that activate the leads. */
    public boolean sendSettingsOnStart = true;
    /** What the transport was set up with: interface id and USB transfer type (2 bulk, 3 interrupt). */
    public int interfaceId = -1;
    public int transferType;
    /** Times a running research was stopped, and the access code of the last v2 start. */
    public int stops;
    public long lastAccessCode;
    /** The sequence number of a data packet lost on its way to the app; -1 for none. */
    public int lostPacket = -1;
    /** Sizes of the BLE writes that carried the requests. */
    public final java.util.List<Integer> chunks = new java.util.ArrayList<>();
    /** BLE writes the phone's stack refuses next, as while another GATT operation is in flight. */
    public int busyWrites;

    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private int mode;
    private int mainsCode;
    private int sequence;
    private long time;
    /** Samples per second per channel: v1's settings give 500, a v2 start request its own. */
    private int rate;
    private long startNanos;
    private long produced;
    private int repliesSent;

    public StandInDongle(int protocol, int channels) {
        this.protocol = protocol;
        this.channels = channels;
        this.firmware = protocol == 1 ? 0x00010002 : 0x03000100;
        this.rate = protocol == 1 ? V1_FREQUENCY : 1000;
    }

    public synchronized boolean isRunning() {
        return (mode & RUNNING) != 0;
    }

    public synchronized int getRepliesSent() {
        return repliesSent;
    }

    /** Starts a research as if an earlier session had left it running. */
    public synchronized void startResearch() {
        enter(STARTED_MODE);
    }

    /** Queues a raw frame, as a faulty dongle might send it. */
    public synchronized void inject(byte[] frame) {
        replies.add(frame);
    }

    private void setMode(int newMode) {
        if (isRunning() && (newMode & RUNNING) == 0)
            stops++;
        enter(newMode);
    }

    /** Every start restarts the clock its samples are sent by, as a dongle restarts its stream. */
    private void enter(int newMode) {
        if ((newMode & RUNNING) != 0) {
            startNanos = System.nanoTime();
            produced = 0;
        }
        mode = newMode;
    }

    /** Waits until the samples sent since the research started are due at its sample rate. */
    public void awaitRate() throws InterruptedException {
        long wait;
        synchronized (this) {
            wait = startNanos + produced * 1_000_000_000L / rate - System.nanoTime();
        }
        if (wait > 0)
            Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
    }

    /** Takes one request frame as the app writes it. */
    public synchronized void receive(byte[] request) {
        if (request.length < 2 || request[0] != 2)
            return;
        if (protocol == 1)
            receiveV1(ByteBuffer.wrap(request).order(java.nio.ByteOrder.LITTLE_ENDIAN));
        else
            receiveV2(ByteBuffer.wrap(request).order(java.nio.ByteOrder.LITTLE_ENDIAN));
    }

    private void receiveV1(ByteBuffer r) {
        switch (r.get(1)) {
            case 0x01:
                if (r.get(2) == 0)
                    queue(settingsV1());
                else
                    mainsCode = r.getInt(3) == 60 ? 1 : 0;
                break;
            case 0x02:
                setMode(r.get(2) & 0xFF);
                if (isRunning())
                    queue(settingsV1());
                break;
            case 0x03:
                queue(deviceInfo());
                break;
            case 0x04:
                mainsCode = r.get(2);
                enter(STARTED_MODE);
                queue(settingsV1());
                queue(deviceInfo());
                break;
            case 0x05:
                enter(r.get(2) & 0xFF);
                mainsCode = r.get(3);
                queue(settingsV1());
                break;
            case 0x06:
                queue(DongleReplies.serialNumber(serial));
                break;
            default:
                break;
        }
    }

    private void receiveV2(ByteBuffer r) {
        int sum = 0;
        for (int i = 2; i < r.limit(); i++)
            sum += r.get(i);
        if ((byte) sum != r.get(1))
            return;
        switch (r.get(2)) {
            case 0x01:
                queue(settingsV2(r.get(7)));
                break;
            case 0x02:
                if (r.get(3) == 0) {
                    setMode(0);
                } else {
                    lastAccessCode = r.getLong(4);
                    // the multiplier and the average of the start request set the rate
                    rate = 1000 * (r.get(12) & 0xFF) / (r.get(13) & 0xFF);
                    enter(STARTED_MODE);
                    queue(deviceInfo());
                    for (int group = 0; sendSettingsOnStart && group < groups(); group++)
                        queue(settingsV2(group));
                }
                break;
            case 0x03:
                queue(deviceInfo());
                break;
            case 0x06:
                queue(DongleReplies.serialNumber(serial));
                break;
            default:
                break;
        }
    }

    /** Settings packets a v2 dongle of this many channels sends: 1 group for 2 or 3, 2 for 4, 3 for 8. */
    private int groups() {
        return channels <= 3 ? 1 : channels == 4 ? 2 : 3;
    }

    private void queue(ByteBuffer reply) {
        replies.add(reply.array());
    }

    /**
     * The next frame the dongle sends: a queued reply, else a data packet of the given size while
     * a research runs, else null.
     */
    public synchronized byte[] nextMessage(int dataPacketSize) {
        byte[] reply = replies.poll();
        if (reply == null && isRunning()) {
            int perChannel = (dataPacketSize - 4) / 2 / channels;
            if (sequence == lostPacket) {
                samples(perChannel);
                sequence++;
            }
            reply = DongleReplies.data(dataPacketSize, mode, sequence++ & 0xFF, samples(perChannel)).array();
        }
        if (reply != null)
            repliesSent++;
        return reply;
    }

    /**
     * One frame of perChannel samples per channel, laid out channel by channel, then the frame's
     * index, its status and the mode byte.
     */
    public synchronized int[] nextFrame(int perChannel, int[] frame) {
        int[][] s = samples(perChannel);
        for (int ch = 0; ch < channels; ch++)
            System.arraycopy(s[ch], 0, frame, ch * perChannel, perChannel);
        frame[channels * perChannel] = sequence++;
        frame[channels * perChannel + 1] = 0;
        frame[channels * perChannel + 2] = mode;
        repliesSent++;
        return frame;
    }

    /** A beat every 500 samples: a narrow spike on a slow wave, larger on each later channel. */
    private int[][] samples(int perChannel) {
        int[][] s = new int[channels][perChannel];
        for (int i = 0; i < perChannel; i++, time++) {
            int phase = (int) (time % 500);
            int value = (int) (200 * Math.sin(2 * Math.PI * phase / 500.0)) + (phase < 10 ? 1500 - 150 * phase : 0);
            for (int ch = 0; ch < channels; ch++)
                s[ch][i] = value * (ch + 1);
        }
        produced += perChannel;
        return s;
    }

    private ByteBuffer settingsV1() {
        return DongleReplies.settingsV1(mode, mainsCode, 150.0, 300.0, 20, 5, 1000, 3, 4, V1_FREQUENCY);
    }

    private ByteBuffer settingsV2(int group) {
        return DongleReplies.settingsV2(4000, group, 1.0, 0.0, 1.0, 0.0, 1.0, 0.0);
    }

    private ByteBuffer deviceInfo() {
        return DongleReplies.deviceInfo(uuid, 1, protocol, firmware, channels);
    }
}
