/*
 * Delivers device packets to a listener on its own background thread, started in the constructor
 * with the given counter in its name. enqueue prepares a packet on the caller's thread and posts
 * it. The handler thread passes it to the current listener, if any, then releases it. Listener
 * changes and stop are posted too, so they take effect in order with queued packets. Looper.quit
 * discards messages still queued behind the stop message.
 */
package dongle.output;

import ecg.device.DeviceLink;

import driver.DataListener;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class DongleOutputHandler extends Handler {

    private DataListener listener;

    public DongleOutputHandler(int counter) {
        super(createThread(counter).getLooper());
    }

    private static HandlerThread createThread(int counter) {
        HandlerThread thread = new HandlerThread("Dongle output thread " + counter);
        thread.start();
        return thread;
    }

    public void enqueue(DeviceLink packet) {
        packet.prepare();
        sendMessage(obtainMessage(1, packet));
    }

    public void stop() {
        // Once the looper has quit its thread ends, so stop and setListener then post nothing.
        if (getLooper().getThread().isAlive()) {
            sendMessage(obtainMessage(2));
        }
    }

    public void setListener(DataListener listener) {
        if (getLooper().getThread().isAlive()) {
            sendMessage(obtainMessage(3, listener));
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1: // data available
                DeviceLink packet = (DeviceLink) msg.obj;
                if (listener != null) {
                    listener.deliver(packet);
                }
                // Release happens whether or not a listener was set, so every delivered packet is
                // released exactly once here.
                packet.release();
                break;
            case 2: // stop
                getLooper().quit();
                break;
            case 3: // set listener
                listener = (DataListener) msg.obj;
                break;
            default:
                throw new IllegalArgumentException("unknown message: " + msg.what);
        }
    }
}
