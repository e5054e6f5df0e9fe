/*
 * Base USB session for an ECG dongle. It holds the connection, the reply mode read from
 * DongleStorage, a FilterSet built from that mode, and the access-code state, while subclasses
 * supply parseReply and the two research routines. startResearch calls synchronize() first in
 * multi-reply mode, dispatches on the reply mode, then saves sentCount to storage. sendRequest and
 * sendRequestReadReply count each request and read through readReply, which parses each block,
 * tracks the device mode, counts null parses and records device-info and serial-number replies on
 * the IDevice. resolveAccessCode depends on those recorded replies, and on setRequiredAccessCode
 * having been called when a code must match.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import link.ConfirmCallback;
import link.ConnectionParams;
import dongle.protocol.FilterSet;
import link.ResearchOptions;
import dongle.output.DongleResult;
import device.protocol.DeviceMode;
import device.protocol.Reply;
import device.protocol.Request;
import ru.ixrevia.ecgdongle.model.DongleInfo;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ecg.device.DeviceInfo;
import ecg.device.DeviceLink;
import ecg.device.DeviceSession;
import ecg.device.ReplyMode;
import ecg.device.RequestResult;
import ecg.device.Signal;
import device.settings.DeviceSettings;
import storage.DongleStorage;
import device.protocol.v1.DeviceInfoReply;
import device.protocol.v2.SerialNumberReply;

public abstract class AbstractUsbDongle implements DeviceSession {

    /**
     * Connection wrapper; all reads, writes, resets and the disconnect in this class go through
     * it.
     */
    protected final UsbConnectionBase device;

    protected final Context context;
    protected final FilterSet filterSet;
    /**
     * Read once in the constructor. Multi-reply mode selects synchronization and reading the
     * access code from the device, and ReplyMode.No selects researchWithoutCrutches.
     */
    protected final ReplyMode crutchMode;
    /**
     * Incremented before each send and returned by getIndex, while sentCount is incremented after
     * the send and returned by getState.
     */
    protected final AtomicInteger requestCount = new AtomicInteger(0);
    protected final AtomicInteger sentCount = new AtomicInteger(0);
    protected long requiredAccessCode;
    /**
     * Zero means "not yet known" to resolveAccessCode, which then looks further; getTimestamp
     * returns this value.
     */
    protected long accessCode;
    /**
     * Replaced with a new DeviceMode when it is null or EMPTY and a reply reports a mode;
     * otherwise updated in place. isOpen reads it.
     */
    protected DeviceMode parserState = new DeviceMode();
    protected boolean stopped = false;
    protected int badReplyCount = 0;
    protected int maxBadReplies = 5;
    /**
     * Set only by setRequiredAccessCode and never cleared here.
     */
    protected boolean accessCodeRequired = false;
    protected DongleInfo deviceInfo = new DongleInfo();
    protected DeviceInfo session;

    public AbstractUsbDongle(Context context, UsbConnectionBase device, ConnectionParams params, ConfirmCallback callback) {

        this.context = context;
        this.device = device;
        // The FilterSet depends on whether this mode is multi-reply and on the IDevice behind the
        // connection.
        this.crutchMode = DongleStorage.getReplyMode(context);
        filterSet = new FilterSet(crutchMode.isMultiReply(), device.getDevice());
    }

    // Takes the access code from the required one, the cached one, the device, the saved one or the dongle itself.
    protected void resolveAccessCode() throws BadAccessCodeException, WeirdReplyException {

        // With a required code in single-reply mode, the required code is taken as-is and the
        // device is not asked.
        if (accessCodeRequired && !crutchMode.isMultiReply()) {
            accessCode = requiredAccessCode;
            return;
        }

        // A nonzero cached code is kept, but it must equal the required code when one is set.
        if (accessCode != 0) {
            if (accessCodeRequired && accessCode != requiredAccessCode) {

                throw new BadAccessCodeException();
            }
            return;
        }

        // readReply stores serial-number replies as a RequestResult on the IDevice; a stored
        // result with code 1 supplies its timestamp as the access code.
        if (device.getDevice().getRequestResult() != null) {
            if (device.getDevice().getRequestResult().code == 1) {
                accessCode = device.getDevice().getRequestResult().timestamp;
                if (accessCodeRequired && accessCode != requiredAccessCode) {
                    throw new BadAccessCodeException();
                }
                return;
            }
        }

        // Multi-reply mode skips the saved code and always asks the device.
        if (crutchMode.isMultiReply()) {
            readAccessCodeFromDevice();
            return;
        }

        // A saved code is used only if it is nonzero and matches any required code. For example,
        // with 42 required and 7 saved, control falls through to readAccessCodeFromDevice, which
        // throws unless the device returns 42.
        long savedAccessCode = DongleStorage.getSavedAccessCode(context);
        if (savedAccessCode != 0 && (!accessCodeRequired || savedAccessCode == requiredAccessCode)) {
            accessCode = savedAccessCode;
            return;
        }

        readAccessCodeFromDevice();
    }

    protected void readAccessCodeFromDevice() throws BadAccessCodeException, WeirdReplyException {
        RequestResult result = getResult();
        // A null result sets the code to 0, so a required nonzero code then throws
        // BadAccessCodeException.
        accessCode = result == null? 0: result.timestamp;
        if (accessCodeRequired && accessCode != requiredAccessCode) {
            throw new BadAccessCodeException();
        }
    }

    /**
     * Decodes one block; returning null counts as a bad reply in readReply.
     */
    protected abstract Reply parseReply(ByteBuffer buffer) throws WeirdReplyException;

    public Reply readReply(boolean waitForReply) throws WeirdReplyException {
        ByteBuffer replyBuffer = device.readBlock(waitForReply);
        // Position 0 means nothing was read, so null is returned without touching the device mode,
        // the bad-reply count or the IDevice.
        if (replyBuffer.position() == 0) {
            return null;
        }
        Reply reply = parseReply(replyBuffer);

        if (reply != null && reply.getDeviceMode() != null) {
            if (parserState == null || parserState == DeviceMode.EMPTY) {
                parserState = new DeviceMode(reply.getDeviceMode().getCode());
            } else {
                parserState.update(reply.getDeviceMode().getCode());
            }
        }
        // Runs before the bad-reply check, so the block is written even when this call then throws
        // WeirdReplyException.
        device.write(replyBuffer);
        // Null parse results count toward maxBadReplies (5) unless Reply.LENIENT is
        // set. Nothing in this class resets the count, so the fifth null reply in the session
        // throws.
        if (reply == null && !Reply.LENIENT) {
            if (++badReplyCount >= maxBadReplies) {
                throw new WeirdReplyException("parser returned null reply - possible bad data, repeated: " + badReplyCount, replyBuffer);
            }
        }

        // Device-info replies of both protocol versions are stored on the IDevice.
        if (reply instanceof DeviceInfoReply) {
            device.getDevice().setDeviceInfo(((DeviceInfoReply) reply).getDeviceInfo());
        } else if (reply instanceof device.protocol.v2.DeviceInfoReply) {
            device.getDevice().setDeviceInfo(((device.protocol.v2.DeviceInfoReply) reply).getDeviceInfo());
        }

        // This stored result is what resolveAccessCode later checks for code 1.
        if (reply instanceof SerialNumberReply) {
            device.getDevice().setRequestResult(new RequestResult(((SerialNumberReply)reply).getSerial()));
        }


        return reply;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return session;
    }

    @Override
    public boolean isOpen() {
        return parserState != null && parserState.isRunning();
    }

    @Override
    public boolean isConnected() {
        return crutchMode.isMultiReply();
    }

    protected DongleResult createTask(Signal signal, DeviceInfo deviceInfo, DeviceLink link, FilterInfo filterInfo) {
        return new DongleResult(new DeviceSettings(signal, deviceInfo) , link, filterInfo);
    }

    protected abstract DongleResult researchWithCrutches() throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException;

    protected abstract DongleResult researchWithoutCrutches() throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException;

    @Override
    public long getTimestamp() {
        return accessCode;
    }

    @Override
    public FilterSet getProtocol() {
        return filterSet;
    }

    @Override
    public IDevice getDevice() {
        return device.getDevice();
    }

    @Override
    public boolean isBusy() {
        return !device.isOperational();
    }

    @Override
    public void setRequiredAccessCode(long code) {
        accessCodeRequired = true;
        requiredAccessCode = code;
    }

    @Override
    public void reset() {
        device.reset();
        stopped = true;
    }

    @Override
    public boolean isStarted() {
        return stopped;
    }

    @Override
    public int getIndex() {
        return requestCount.get();
    }

    @Override
    public DongleResult startResearch(ResearchOptions options) throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException {
        Log.d("UsbDongle", "starting research, crutches = " + crutchMode.name());
        // Only multi-reply mode synchronizes before research.
        if (crutchMode.isMultiReply()) {
            synchronize();
        }
        // ReplyMode.No runs researchWithoutCrutches; every other mode runs researchWithCrutches.
        DongleResult result =crutchMode == ReplyMode.No ?
                researchWithoutCrutches(): researchWithCrutches();
        // Reached only when research returns normally, so an exception skips saving sentCount.
        DongleStorage.saveSentCount(context, sentCount.get());
        return result;
    }

    @Override
    public void close() {
        // Stops reading and sending without disconnecting; release does the disconnect after
        // saving the stats.
        device.interruptRead();
        device.terminateSend();
    }

    @Override
    public void release() {
        UsbSessionStats stats = device.getSessionStats();
        DongleStorage.saveSessionStats(context, stats, this);
        device.disconnect();
    }

    @Override
    public int getState() {
        return sentCount.get();
    }

    protected Reply sendRequest(Request request) throws WeirdReplyException {
        // requestCount rises before the send and sentCount after it, so a send that throws leaves
        // them one apart.
        requestCount.incrementAndGet();
        device.send(request);
        sentCount.incrementAndGet();
        // Always waits for an expected reply; sendRequestReadReply lets the caller choose whether
        // to wait.
        return request.isReplyExpected()? readReply(true): null;
    }

    protected Reply sendRequestReadReply(Request request, boolean wait) throws WeirdReplyException {
        requestCount.incrementAndGet();
        device.send(request);
        sentCount.incrementAndGet();
        return request.isReplyExpected()? readReply(wait): null;
    }
}
