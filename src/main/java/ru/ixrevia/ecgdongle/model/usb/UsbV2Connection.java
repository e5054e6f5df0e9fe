/*
 * Drives the second dongle protocol over a USB link, including dongles that report protocol
 * version 3. The constructor fixes the speed flags from the protocol version or firmware version,
 * and buildRequest turns them and the device capabilities into a start request.
 * researchWithoutCrutches sends that request and assembles SettingsV2 from device info and
 * settings replies until the first filtered ECG frame. lastResearch, session and parserState carry
 * state between calls: parseReply decodes frames with lastResearch, and researchWithCrutches
 * reuses it while the device runs. setEnabled and synchronize use parserState and settings replies
 * to stop a research. getResult stores the serial it reads as the access code.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

import channels.ChannelFilters;
import driver.DongleStatus;
import link.ConfirmCallback;
import link.ConnectionParams;
import ecg.device.DeviceInfo;
import ecg.device.RequestResult;
import ecg.device.Signal;
import device.protocol.DeviceMode;
import device.protocol.Reply;
import device.protocol.v2.ControlRequest;
import device.protocol.v2.DeviceInfoReply;
import device.protocol.v2.FilteredEcgLeadsData;
import device.protocol.v2.GetAccessCodeRequest;
import device.protocol.v2.ReadIdentityRequest;
import device.protocol.v2.ReadSettingsReply;
import device.protocol.v2.ReadSettingsRequest;
import device.protocol.v2.SerialNumberReply;
import dongle.output.DongleResult;
import device.settings.SettingsV2;
import ru.ixrevia.ecgdongle.model.SignalBuffer;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.UsbRequestTimeoutException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class UsbV2Connection extends AbstractUsbDongle {
    /**
     * Passed to every SettingsV2 built here.
     */
    private final int batchSize = 100;
    /**
     * Settings of the last started research. Once set, frames are decoded with them, and
     * researchWithCrutches reuses them while the device still runs.
     */
    private SettingsV2 lastResearch;
    private boolean lowResolution = false;
    /**
     * fastMode and highSpeed are set together in the constructor. fastMode picks the start
     * multipliers, while highSpeed goes into the start request, SettingsV2 and the reuse filter.
     */
    private boolean fastMode = false;
    private boolean highSpeed = false;

    /**
     * session starts from the info the dongle already holds. For example, a protocol 2 dongle
     * whose info reports version 0x03000200 gets fastMode and highSpeed, while one reporting
     * 0x02010000, or no info at all, keeps both false.
     */
    public UsbV2Connection(Context context, UsbConnectionBase dongleLink, ConnectionParams params, ConfirmCallback callback) {
        super(context, dongleLink, params, callback);
        final DongleUsbDevice usbDevice = dongleLink.getDevice();
        session = usbDevice.getDeviceInfo();
        if(usbDevice.protocolVersion() == 3) {
            fastMode = true;
            highSpeed = true;
        }
        else {
            if(session != null) {
                // firmware version 0x03000100 and later supports fast mode
                if(session.version >= 0x03000100) {
                    fastMode = true;
                    highSpeed = true;
                }
                else {
                    highSpeed = false;
                    lowResolution = false;
                }
            }
            else {
                highSpeed = false;
                lowResolution = false;
            }
        }
    }

    /**
     * Frequency multiplier and average for the start request: 32 and 16 in fast mode. Otherwise it
     * is 15/15 for capabilities 2, 5/5 for capabilities 3, and 8/8 for anything else or when no
     * device info is known. accessCode must already be set.
     */
    private ControlRequest buildRequest() {
        final DeviceInfo info = this.device.getDevice().getDeviceInfo();
        int multiplier = 8;
        int average = 8;
        if(this.fastMode) {
            multiplier = 32;
            average = 16;
        }
        else if(info != null) {
            if(info.capabilities == 2)
                multiplier = average = 15;
            else if(info.capabilities == 3)
                multiplier = average = 5;
        }
        // The average and multiplier set here are read back by researchWithoutCrutches as its
        // starting values.
        return ControlRequest.createStart(accessCode, multiplier, average, crutchMode.getCode(), highSpeed);
    }

    /**
     * Uses the same report layout as the first protocol, byte 0 for the report number and byte 1
     * for the type, but settings replies are not validated here.
     */
    @Override
    protected Reply parseReply(ByteBuffer buffer) throws WeirdReplyException {
        final byte reportNumber = buffer.array()[0];
        final byte replyType = buffer.array()[1];
        if (reportNumber == 1) {
            if (replyType == 1) {
                return new ReadSettingsReply(buffer);
            } else if (replyType == 2) {
                if(this.lastResearch != null)
                    return new FilteredEcgLeadsData(buffer, this.lastResearch, null);
                return new FilteredEcgLeadsData(buffer);
            } else if (replyType == 3) {
                return new DeviceInfoReply(buffer);
            } else if (replyType == 6) {
                return new SerialNumberReply(buffer);
            }
        }

        if (buffer.position() == 0) {
            return null;
        }

        if (!Reply.LENIENT)
            throw new WeirdReplyException("unsupported reply type: " + replyType, buffer);
        else
            return null;
    }

    /**
     * Clears session first so that only device info from this start's replies is used. Access code
     * resolution comes before buildRequest, which puts the code into the start request.
     */
    @Override
    protected DongleResult researchWithoutCrutches() throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException {
        session = null;
        resolveAccessCode();

        SettingsV2 settings = null;
        ControlRequest start = this.buildRequest();
        int av = start.getAverage();
        int freq = start.getFrequencyMultiplier();
        sendRequest(start);
        while(true) {
            Reply reply = readReply(true);
            if (reply instanceof DeviceInfoReply) {
                DeviceInfoReply deviceInfoReply = (DeviceInfoReply) reply;
                session = deviceInfoReply.getDeviceInfo();
                device.getDevice().setDeviceInfo(session);
                // Each DeviceInfoReply rebuilds settings from scratch, dropping lead settings
                // applied earlier. The request's average and multiplier become 5/5 when the
                // reported capabilities are 3.
                settings = new SettingsV2(session, batchSize, this.highSpeed);
                if(session.capabilities == 3) {
                    av = 5;
                    freq = 5;
                }
                settings.configure(av, freq, lowResolution);
            }
            else if (reply instanceof ReadSettingsReply) {
                // A settings reply that arrives before any device info is dropped, because there
                // is no settings object yet.
                if(settings != null) {
                    ReadSettingsReply readSettingsReply = (ReadSettingsReply) reply;
                    readSettingsReply.applySettings(settings, session);
                }
            }
            else if (reply instanceof FilteredEcgLeadsData) {
                // Data before device info, or with any lead inactive, ends the start with a
                // reconnect status while the dongle is still attached, or with a disconnected
                // status otherwise.
                if(settings == null || !settings.isAllLeadsActive())
                    return new DongleResult(device.getDevice().isAttached(context) ? DongleStatus.ShouldReconnectDevice : DongleStatus.DisconnectedWhileCommunicating);
                FilterSettings filterSettings = filterSet.getFilterSettings();
                // Below protocol 3 the filter set gets copy(true) of its filter settings. Protocol 3
                // keeps the same object.
                if(device.getDevice().protocolVersion() < 3)
                    filterSettings = filterSettings.copy(true);
                filterSet.setFilterSettings(filterSettings);
                FilterInfo filterInfo = device.createFilterFor(deviceInfo, settings, filterSettings, start.isUnsignedStart());
                final SignalBuffer buffer = getLink();
                this.lastResearch = settings;
                return createTask(settings, session, buffer, filterInfo);
            }
        }
    }

    /**
     * Creates a buffer from the device info and lets the device fill it, then reads the next
     * header byte as a mode code; parserState is replaced only when that code differs.
     */
    @Override
    public SignalBuffer getLink() throws UsbRequestFailedException {
        SignalBuffer buffer = deviceInfo.createBuffer();
        device.requestSamples(buffer);
        if(this.parserState == null || this.parserState.getCode() != buffer.getHeader().nextByte()) {
            this.parserState = new DeviceMode(buffer.getHeader().nextByte());
        }
        return buffer;
    }

    /**
     * Sends a stop only while connected and running. Without crutchMode no reply is awaited. With
     * it, replies are read and parserState updated until the mode stops, a read returns null, or a
     * read times out or fails. From the fourth reply on with the device still running, the stop is
     * sent again on every pass. filterSet.onResearchStopped runs when enable is true, however the
     * method ends.
     */
    @Override
    public void setEnabled(boolean enable) throws WeirdReplyException {
        try {
            if (!device.isConnected())
                return;
            if (parserState == null || !parserState.isRunning())
                return;

            sendRequest(ControlRequest.createStop());
            if (!this.crutchMode.isEnabled())
                return;
            int tries = 0;
            Reply reply;
            while (true) {
                if (parserState == null || !parserState.isRunning())
                    break;
                try {
                    reply = readReply(false);
                    if (reply == null)
                        break;
                    parserState = reply.getDeviceMode();
                } catch (UsbRequestTimeoutException | UsbRequestFailedException e) {
                    break;
                }
                tries++;
                // repeat the stop request if the device keeps running
                if (tries > 3 && this.parserState != null && this.parserState.isRunning()) {
                    sendRequest(ControlRequest.createStop());
                }
            }
        } finally {
            if(enable)
                filterSet.onResearchStopped();
        }
    }

    /**
     * Polls lead 0 settings until any reply arrives. Any reply that is not a settings reply
     * triggers setEnabled(false), and polling then continues until a settings reply comes back.
     */
    @Override
    public void synchronize() throws WeirdReplyException {
        Log.d("usb_dongle_v2", "ensureResearchStopped");
        Reply reply;
        do {
            reply = sendRequest(new ReadSettingsRequest(0));
        } while (reply == null);
        if(!(reply instanceof ReadSettingsReply)) {
            setEnabled(false);
            do {
                reply = sendRequest(new ReadSettingsRequest(0));
            } while (!(reply instanceof ReadSettingsReply));
        }
        Log.d("usb_dongle_v2", "ensureResearchStopped done");
    }

    /**
     * Returns null while busy, and reads device info only when none is held. Settings start at
     * 15/15, or 5/5 for capabilities 3. One ReadSettingsRequest then goes out for each index below
     * getLeadSelect, and replies are read until a settings reply arrives and is applied. For
     * example, a getLeadSelect of 8 sends requests 0 through 7.
     */
    @Override
    public Signal getSignal() throws WeirdReplyException {
        if(isBusy())
            return null;
        if(session == null)
            session = readInfo();
        SettingsV2 settings = null;
        if(session != null) {
            settings = new SettingsV2(session, batchSize, highSpeed);
            int av = 15;
            int freq = 15;
            if(session.capabilities == 3) {
                av = 5;
                freq = 5;
            }
            settings.configure(av, freq, lowResolution);
            int leadCount = settings.getLeadSelect();
            for (int i = 0; i < leadCount; i++) {
                ReadSettingsRequest req = new ReadSettingsRequest(i);
                Reply reply = sendRequest(req);
                while (!(reply instanceof ReadSettingsReply)) {
                    reply = readReply(true);
                }
                ((ReadSettingsReply) reply).applySettings(settings, session);
            }
        }
        return settings;
    }

    @Override
    public FilterInfo applyFilter(ChannelFilters filters, FilterSettings filterSettings) {
        // Always uses the device's own filter; unlike the first protocol, no mode change is sent.
        return device.createFilter(filters, filterSettings);
    }

    @Override
    public void start() throws RequestFailedException {
        throw new RequestFailedException("Not applicable for this device");
    }

    @Override
    public DeviceInfo readInfo() throws WeirdReplyException {
        // The identity request goes out only once; after that, replies are read and discarded
        // until a DeviceInfoReply arrives.
        Reply reply = sendRequest(new ReadIdentityRequest());
        while(!(reply instanceof DeviceInfoReply)) {
            reply = readReply(true);
        }
        DeviceInfoReply deviceInfoReply = (DeviceInfoReply)reply;
        return deviceInfoReply.getDeviceInfo();
    }

    @Override
    public RequestResult getResult() throws WeirdReplyException {
        // Repeats the request until a SerialNumberReply arrives. Its serial is also stored in
        // accessCode, which buildRequest then puts into the start request.
        Reply reply = null;
        do {
            reply = sendRequest(new GetAccessCodeRequest());
        } while(!(reply instanceof SerialNumberReply));
        final long serial = this.accessCode = ((SerialNumberReply)reply).getSerial();
        return new RequestResult(serial);
    }

    @Override
    protected DongleResult researchWithCrutches() throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException {
        // Reuses lastResearch and session while parserState reports running, refreshing the filter
        // settings the way a fresh start does and passing highSpeed as the last filter argument.
        // Otherwise it makes a full start.
        if(this.lastResearch != null && session != null && this.parserState.isRunning()) {
            FilterSettings filterSettings = filterSet.getFilterSettings();
            if(device.getDevice().protocolVersion() < 3)
                filterSettings = filterSettings.copy(true);
            filterSet.setFilterSettings(filterSettings);
            FilterInfo filterInfo = device.createFilterFor(deviceInfo, this.lastResearch, filterSettings, highSpeed);
            SignalBuffer buffer = getLink();
            return createTask(this.lastResearch, session, buffer, filterInfo);
        }
        return researchWithoutCrutches();
    }
}
