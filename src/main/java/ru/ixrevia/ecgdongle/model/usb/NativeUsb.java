/*
 * Runs USB I/O through the native library loaded by the static initialiser; the Java side keeps a
 * native handle and passes it on each call. reset opens the Java connection, hands its descriptor
 * to native connect, binds the transport to the calling thread and stores the handle.
 * createFilterFor then configures the native reply parser and sizes replyBuffer, after which send,
 * readBlock and requestSamples exchange data. Checked calls and disconnect must come from the
 * reset thread, while interruptRead and terminateSend may come from elsewhere. Timeouts and
 * device-loss errors set the disconnected flag that isOperational reports.
 */
package ru.ixrevia.ecgdongle.model.usb;

import leads.Lead;

import channels.ChannelFilters;

import dongle.util.DongleConfig;

import ecg.device.Signal;

import device.settings.SettingsV1;

import dongle.transport.ByteBufferSource;
import dongle.transport.SampleReceiver;

import logging.Logger;

import lombok.SneakyThrows;

import ru.ixrevia.ecgdongle.model.SignalBuffer;

import android.content.Context;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.ixrevia.ecgdongle.model.usb.exception.OpenUsbDeviceNativeException;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class NativeUsb extends UsbConnectionBase {

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Zero before connect and after disconnect; volatile because interruptRead and terminateSend
     * read it from other threads.
     */
    private volatile long nativeHandle;
    /**
     * Set by reset; checkConnected, write and disconnect compare the current thread against it.
     */
    private volatile Thread ioThread;
    /**
     * Set on timeouts, device-loss errors and disconnect; no method here clears it, so
     * isOperational stays false afterwards.
     */
    private volatile boolean disconnected;
    /**
     * 64-byte little-endian buffer reused on every readBlock, so the returned buffer is
     * overwritten by the next read.
     */
    private ByteBuffer messageBuffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Sized by createFilterFor as channelCount × range + 4, e.g. 8 channels with range 10 give 84
     * ints.
     */
    private int[] replyBuffer;
    /**
     * Counts send attempts, failed ones included, because the increment is in a finally block.
     */
    private int messageCount = 0;

    public NativeUsb(Context context, DongleUsbDevice device, UsbEndpointConfig endpointConfig) {
        super(context, device, endpointConfig);
    }

    @SneakyThrows
    @Override
    public void reset() {
        // An unlocked dongle is only logged; the connection still goes ahead.
        if(!getDevice().isLocked()) {
            Logger.logException(new RuntimeException("dongle is not locked before connecting"));
        }
        // Binds this transport to the calling thread for checkConnected and disconnect.
        ioThread = Thread.currentThread();
        String deviceName = usbDevice.getDeviceName();

        // SneakyThrows lets a failing connect throw OpenUsbDeviceNativeException undeclared; in
        // that case nativeHandle keeps its previous value.
        nativeHandle = connect(openFileDescriptor(), deviceName, usbInterface.getId(), inEndpoint.getAddress(), outEndpoint.getAddress(), settings.transferType.getTypeCode());
    }

    /**
     * A wrong thread throws a plain RuntimeException; a zero handle throws the checked
     * UsbRequestFailedException, which callers such as getSessionStats catch.
     */
    private void checkConnected() throws UsbRequestFailedException {
        if (ioThread != Thread.currentThread()) {
            throw new RuntimeException("bad thread");
        }
        if (nativeHandle == 0) {
            RuntimeException err = new RuntimeException("already disconnected");
            throw new UsbRequestFailedException( err, true);
        }
    }

    @SneakyThrows
    @Override
    public void send(ByteBufferSource src) {
        checkConnected();
        try {
            try {
                sendMessage(nativeHandle, src.getBuffer().array());
            } catch (UsbRequestFailedException e) {
                if (e.getReason() == -7 || e.getReason() == -101) {
                    // timeout
                    disconnected = true;
                    // messageCount is read before the finally block increments it, so the
                    // exception carries the number of messages sent before this one.
                    throw new UsbRequestTimeoutException(messageCount);
                }
                if (e.isDeviceDisconnectedReason()) {
                    disconnected = true;
                }
                throw e;
            }
        } finally {
            messageCount++;
        }
    }

    @Override
    public void write(ByteBuffer src) {
        if (ioThread != Thread.currentThread()) {
            throw new RuntimeException("bad thread");
        }
    }

    @SneakyThrows
    @Override
    public void requestSamples(SampleReceiver sampleReceiver) {
        checkConnected();
        // A SignalBuffer has decoded samples written directly into its double, float and
        // compressed arrays as well as into replyBuffer. Any other receiver gets only the raw
        // replyBuffer.
        if (sampleReceiver instanceof SignalBuffer) {
            SignalBuffer signalBuffer = (SignalBuffer) sampleReceiver;
            double[][] doubleSamples = signalBuffer.getDoubleSamples();
            float[][] floatSamples = signalBuffer.getFloatSamples();
            short[][] mlmBuffer = signalBuffer.getCompressedData();
            readDataReply2(nativeHandle, doubleSamples, floatSamples, replyBuffer, mlmBuffer);
        } else {
            try {
                readDataReply(nativeHandle, replyBuffer);
            } catch (UsbRequestFailedException e) {
                if(e.isDeviceDisconnectedReason()){
                    disconnected = true;
                }
                throw e;
            }
        }
        sampleReceiver.receiveSamples(replyBuffer);
    }

    @Override
    public FilterInfo createFilter(ChannelFilters channelFilters, FilterSettings filterSettings) {
        Signal signal = channelFilters.getSignal();
        if (signal.isSupported()) {
            return applyFilter(signal, filterSettings);
        } else {
            return null;
        }
    }

    private FilterInfo applyFilter(Signal signal, FilterSettings filterSettings) {
        // The native rate is frequency times group count, e.g. 500 Hz with 2 groups gives 1000;
        // native code returns the FilterInfo as Object.
        FilterInfo filterInfo = (FilterInfo) setFiltersEnabled(nativeHandle, filterSettings.lowFilterApplied, filterSettings.highFilterApplied, signal.getFrequency() * signal.getGroupCount(), filterSettings.getNoise(), filterSettings.mlmPointer, filterSettings.accuracy.code, false);
        filterInfo.setFilterSettings(filterSettings);
        return filterInfo;
    }

    @SneakyThrows
    @Override
    public FilterInfo createFilterFor(DongleConfig dongleConfig, Signal signal, FilterSettings filterSettings, boolean unsigned) {
        checkConnected();

        dongleConfig.setSignal(signal);

        int tableVersion = signal.getVersion();
        replyBuffer = new int[signal.getChannelCount() * signal.getRange() + 4];
        int[] pos = toHandleArray(signal.getLayout().getPositiveLeads());
        int[] neg = toHandleArray(signal.getLayout().getNegativeLeads());
        int[] nonOmitableImplied = toHandleArray(signal.getLayout().getImpliedLeads());
        int range = signal.getRange();
        int groupCount = signal.getGroupCount();
        double[] signalScale = signal.getScaledValues();
        double[] values = signal.getValues();
        int bytesPerSample = signal.getBytesPerSample();

        boolean onBeforeSend = false;
        configureDataReplyParser2(nativeHandle, tableVersion, groupCount, pos, neg, nonOmitableImplied, signalScale, values, range, bytesPerSample, unsigned, onBeforeSend);
        if (signal.isSupported()) {
            return applyFilter(signal, filterSettings);
        } else {
            FilterSettings filterSettings2 = new FilterSettings(filterSettings, false);
            applyFilter(signal, filterSettings2);
            return new UsbFilterInfo((SettingsV1) signal, filterSettings2);
        }
    }

    /**
     * Keeps lead order, so element i is the handle of lead i.
     */
    private int[] toHandleArray(Lead[] leads) {
        final int[] handles = new int[leads.length];
        for (int i = 0; i < leads.length; i++) {
            handles[i] = leads[i].handle;
        }
        return handles;
    }

    @SneakyThrows
    @Override
    public ByteBuffer readBlock(boolean needBlock) {

        checkConnected();
        try {
            // readMessage returns the data offset, which becomes the buffer position. The Buffer
            // cast binds to Buffer.position(int), because older Android runtimes lack the
            // ByteBuffer override.
            int offset = readMessage(nativeHandle, messageBuffer.array(), needBlock);
            ((Buffer) messageBuffer).position(offset);
        } catch (UsbRequestFailedException e) {
            if (e.isDeviceDisconnectedReason()) {
                disconnected = true;
            }
            throw e;
        }
        return messageBuffer;
    }

    private int openFileDescriptor() {
        // connect must run first so that connection exists before its descriptor is taken.
        connect();
        return connection.getFileDescriptor();
    }

    @Override
    public UsbSessionStats getSessionStats() {
        if (ioThread == null) {
            return new UsbSessionStats();
        }
        try {
            checkConnected();
        } catch (UsbRequestFailedException e) {
            return new UsbSessionStats();
        }
        int[] stats = new int[4];
        getSessionReplyStats(nativeHandle, stats);
        return new UsbSessionStats(stats);
    }

    @Override
    public synchronized void interruptRead() {
        if (nativeHandle != 0) {
            interruptReadWait(nativeHandle);
        }
    }

    @Override
    public synchronized void terminateSend() {
        if (nativeHandle != 0) {
            terminateSendingRequest(nativeHandle);
        }
    }

    @Override
    public boolean isOperational() {
        return !disconnected;
    }

    @Override
    public synchronized void disconnect() {
        // Set before the thread check, so even a call rejected for the wrong thread marks the
        // transport not operational.
        disconnected = true;

        if (ioThread != null && ioThread != Thread.currentThread()) {
            throw new RuntimeException("bad thread");
        }
        // A second disconnect, or one after a failed native connect, is logged and does not throw;
        // the base class still closes a connection that is open. The handle is zeroed before the
        // base class disconnects.
        if (nativeHandle == 0) {
            AlreadyDisconnectedException e = new AlreadyDisconnectedException();
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            super.disconnect();
        } else {
            disconnect(nativeHandle);
            nativeHandle = 0;
            super.disconnect();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// native stuff
    private native long connect(int fd, String deviceName, int interfaceId, int inEndpoint, int outEndpoint, int settingsVer) throws OpenUsbDeviceNativeException;

    private native void disconnect(long nativeHandle);

    private native int readMessage(long nativeHandle, byte[] messageBuffer, boolean onAutoGain) throws UsbRequestFailedException;

    private native void sendMessage(long nativeHandle, byte[] dataBuffer) throws UsbRequestFailedException;

    /**
     * applyFilter always passes false for onAutoGain and passes the accuracy code as signalAcc.
     */
    private native Object setFiltersEnabled(long nativeHandle, boolean isLowFilterApplied, boolean isHighFilterApplied, int frequency, int value, int mlmPointer, int signalAcc, boolean onAutoGain);

    /**
     * createFilterFor passes unsigned as onAutoGain and onBeforeSend as onStartListenerSet.
     */
    private native void configureDataReplyParser2(long nativeHandle, int v, int groupCount, int[] pos, int neg[], int implied[], double[] scale, double offset[], int range, int bytesPerSample, boolean onAutoGain, boolean onStartListenerSet);

    private native void readDataReply(long nativeHandle, int[] replyBuffer) throws UsbRequestFailedException;

    /**
     * Declares no checked exception, unlike readDataReply, so requestSamples only catches failures
     * on its non-SignalBuffer path.
     */
    private native void readDataReply2(long nativeHandle, double[][] doubleBuffer, float[][] floatBuffer, int[] replyBuffer, short[][] mlmBuffer);

    private native void getSessionReplyStats(long nativeHandle, int[] statsBuffer);

    private native boolean terminateSendingRequest(long nativeHandle);

    private native void interruptReadWait(long nativeHandle);
}
