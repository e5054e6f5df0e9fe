/*
 * Drives the first dongle protocol over a USB link. parseReply turns raw reports into typed
 * replies, and most request methods repeat or read until the wanted reply type comes back. A
 * research starts either fresh, by reading settings and device info, sending a request and waiting
 * for the first ECG frame, or by reusing the settings and device info kept from the last research
 * while the device still runs. lastSession, session and parserState carry state between calls:
 * setEnabled and synchronize read parserState to decide whether a stop is needed, and parseReply
 * decodes ECG frames against lastSession once it is set.
 */
package ru.ixrevia.ecgdongle.model.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

import channels.ChannelFilters;
import driver.DongleStatus;
import link.ConfirmCallback;
import link.ConnectionParams;
import ecg.device.DeviceInfo;
import ecg.device.RequestResult;
import device.protocol.DeviceMode;
import device.protocol.Reply;
import device.protocol.v1.ChangeModeRequest;
import device.protocol.v1.DeviceInfoReply;
import device.protocol.v1.EcgLeadsData;
import device.protocol.v1.ReadSettingsReply;
import device.protocol.v1.ReadStatusRequest;
import device.protocol.v1.ReadVersionRequest;
import device.protocol.v1.ResetRequest;
import device.protocol.v1.SerialNumberReply;
import device.protocol.v1.SetChannelRequest;
import device.protocol.v1.SetTimeRequest;
import device.protocol.v1.WriteSettingsRequest;
import dongle.output.DongleResult;
import device.settings.SettingsV1;
import ru.ixrevia.ecgdongle.model.SignalBuffer;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class UsbV1Connection extends AbstractUsbDongle {
    /**
     * Settings of the last started research. Once set, ECG frames are decoded with them and
     * researchWithCrutches can reuse them instead of asking the device again.
     */
    private SettingsV1 lastSession = null;
    /**
     * Used only to read the serial number in getResult.
     */
    private final UsbDevice usbDevice;

    public UsbV1Connection(Context context, UsbDevice device, UsbConnectionBase dongleLink, ConnectionParams params, ConfirmCallback callback) {
        super(context, dongleLink, params, callback);
        this.usbDevice = device;
    }

    /**
     * Byte 0 is the report number and byte 1 the reply type, read from the backing array whatever
     * the buffer position. Only report 1 with types 1, 2, 3 or 6 yields a typed reply; a settings
     * reply with invalid settings falls through as if unknown. A buffer whose position is still 0
     * yields null rather than an error.
     */
    @Override
    protected Reply parseReply(ByteBuffer buffer) throws WeirdReplyException {
        final byte reportNumber = buffer.array()[0];
        final byte replyType = buffer.array()[1];
        if (reportNumber == 1) {
            if (replyType == 1) {
                final ReadSettingsReply msg = new ReadSettingsReply(buffer);
                if (msg.isSettingsValid())
                    return msg;
            } else if (replyType == 2) {
                // Until a research has stored settings, frames are parsed without them.
                if(lastSession != null)
                    return new EcgLeadsData(buffer, this.lastSession, null);
                return new EcgLeadsData(buffer);
            } else if (replyType == 3) {
                return new DeviceInfoReply(buffer);
            } else if (replyType == 6) {
                return new SerialNumberReply(buffer);
            }
        }

        if (buffer.position() == 0) {
            return null;
        }

        // Unknown types either throw or become null, depending on the global
        // Reply.LENIENT flag. Loops waiting for a given type must therefore tolerate
        // null.
        if (!Reply.LENIENT)
            throw new WeirdReplyException("unsupported reply type: " + replyType, buffer);
        else
            return null;
    }

    /**
     * Reads the current settings and version first, then sends either a time request carrying the
     * access code or a default mode change, and waits for data before building the task.
     */
    @Override
    protected DongleResult researchWithoutCrutches() throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException {
        SettingsV1 settings = getSignal();
        DeviceInfo devInfo = readInfo();
        FilterSettings filter = filterSet.getFilterSettings();
        // resolveAccessCode runs before the request is built, so requiredAccessCode is set for the
        // time request.
        if(accessCodeRequired) {
            resolveAccessCode();
            SetTimeRequest req = SetTimeRequest.create(filter.frequency, requiredAccessCode);
            sendRequest(req);
        }
        else {
            ChangeModeRequest req = ChangeModeRequest.createDefault();
            sendRequest(req);
        }
        Reply reply;
        // Ends only at an EcgLeadsData; a null reply just loops again. Each ReadSettingsReply seen
        // on the way replaces settings, so the newest settings win.
        do {
            reply = readReply(true);
            if(reply instanceof ReadSettingsReply) {
                ReadSettingsReply settingsReply = (ReadSettingsReply)reply;
                settings = settingsReply.getSettings();
            }
        } while(!(reply instanceof EcgLeadsData));

        // The device filter frequency is rewritten only when it differs from the filter set's. After the
        // write, replies are skipped until data flows again.
        if(settings.filterFrequency != filter.frequency) {
            settings.setFilterFrequency(filter.frequency);
            WriteSettingsRequest writeReq = new WriteSettingsRequest(settings, false);
            sendRequest(writeReq);
            do {
                reply = readReply(false);
            } while (!(reply instanceof EcgLeadsData));
        }

        // Calibration mode and device mode must be in the settings before the filter info is built
        // from them.
        settings.setCalibrationMode(crutchMode);
        settings.mode = this.parserState;
        FilterSettings filterSettings = filter.copy(true);
        filterSet.setFilterSettings(filterSettings);
        FilterInfo filterInfo = device.createFilterFor(deviceInfo, settings, filterSettings, false);

        SignalBuffer buffer = getLink();
        // When the device offers no specific filter, a UsbFilterInfo is built from the same
        // settings and filter settings.
        if(filterInfo == null) {
            filterInfo = new UsbFilterInfo(settings, filterSettings);
        }
        // session, the device's stored info and lastSession are updated together, and
        // researchWithCrutches relies on this trio for its reuse path.
        this.session = devInfo;
        device.getDevice().setDeviceInfo(devInfo);
        this.lastSession = settings;
        return createTask(settings, devInfo, buffer, filterInfo);
    }

    /**
     * Sends ReadStatusRequest again after every null or non-settings reply, so it returns only
     * once the device answers with settings.
     */
    @Override
    public SettingsV1 getSignal() throws WeirdReplyException {
        Reply reply = null;
        do {
            reply = sendRequest(new ReadStatusRequest());
        } while(!(reply instanceof ReadSettingsReply));
        return ((ReadSettingsReply)reply).getSettings();
    }

    /**
     * Creates a buffer from the device info and lets the device fill it, then reads the next
     * header byte as a mode code. parserState is replaced only when that code differs, so an
     * unchanged mode keeps its instance.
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
     * Sends a stop only when the link is up, the mode reports running and crutchMode is enabled.
     * It then sends a zero-mode request and reads replies, updating parserState from each, until
     * the mode stops or a read returns null. filterSet.onResearchStopped runs whenever enable is
     * true, even after an early return or an exception.
     */
    @Override
    public void setEnabled(boolean enable) throws WeirdReplyException {
        try {
            if(!device.isConnected())
                return;
            if (parserState == null || !parserState.isRunning())
                return;
            if (this.crutchMode.isEnabled()) {
                ChangeModeRequest req = ChangeModeRequest.createZeroMode();
                Reply reply = null;
                sendRequest(req);
                while (parserState != null && parserState.isRunning()) {
                    reply = readReply(false);
                    if (reply == null)
                        break;
                    this.parserState = reply.getDeviceMode();
                }
            }
        } finally {
            if(enable)
                filterSet.onResearchStopped();
        }

    }

    /**
     * Polls status until any reply arrives. A settings reply whose mode is not running ends the
     * call. Any other reply leads to setEnabled(false), and status is then polled again until a
     * settings reply comes back.
     */
    @Override
    public void synchronize() throws WeirdReplyException {
        Log.d("usb_dongle_v1", "ensureResearchStopped");
        Reply reply;
        do {
            reply = sendRequest(new ReadStatusRequest());
        } while (reply == null);

        if(reply.getDeviceMode() != null && !reply.getDeviceMode().isRunning() && (reply instanceof ReadSettingsReply)) {
            // already stopped
        }
        else {
            setEnabled(false);
            do {
                reply = sendRequest(new ReadStatusRequest());
            } while (!(reply instanceof ReadSettingsReply));
        }
        Log.d("usb_dongle_v1", "ensureResearchStopped done");
    }

    /**
     * A supported signal gets the device's own filter. Otherwise the signal is cast to SettingsV1;
     * in calibration mode the requested mode is sent to the device and a UsbFilterInfo for that
     * mode is returned, and in any other case null is returned.
     */
    @Override
    public FilterInfo applyFilter(ChannelFilters filters, FilterSettings filterSettings) throws WeirdReplyException {
        if(filters.getSignal().isSupported())
            return device.createFilter(filters, filterSettings);
        if(((SettingsV1)filters.getSignal()).getCalibrationMode().isEnabled()) {
            DeviceMode mode = DeviceMode.fromValue(filterSettings.mode);
            ChangeModeRequest req = new ChangeModeRequest(mode);
            sendRequest(req);
            SettingsV1 newSettings = (SettingsV1)filters.getSignal();
            return new UsbFilterInfo(mode, newSettings, filterSettings);
        }
        return null;
    }

    @Override
    public void start() throws RequestFailedException {
        // This protocol has no separate start step, so the call always throws.
        throw new RequestFailedException("Not applicable for this device");
    }

    /**
     * Repeats ReadVersionRequest until a DeviceInfoReply comes back.
     */
    @Override
    public DeviceInfo readInfo() throws WeirdReplyException {
        Reply reply = null;
        do {
            reply = sendRequest(new ReadVersionRequest());
        } while(!(reply instanceof DeviceInfoReply));
        return ((DeviceInfoReply)reply).getDeviceInfo();
    }

    @Override
    public RequestResult getResult() throws WeirdReplyException {
        // this dongle serial gets a fixed result without querying the device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "01000104".equals(usbDevice.getSerialNumber()))
            return new RequestResult(2);
        // Each pass sends a ResetRequest and reads its reply. A null reply gives result 0, any
        // other non-serial reply repeats the request, and a SerialNumberReply gives a result
        // holding its serial.
        Reply reply = null;
        do {
            reply = sendRequestReadReply(new ResetRequest(), false);
            if(reply == null)
                return new RequestResult(0);
        } while(!(reply instanceof SerialNumberReply));
        final long serial = ((SerialNumberReply)reply).getSerial();
        return new RequestResult(serial);
    }

    /**
     * Reuse path: while a previous research still runs and both its settings and device info are
     * kept, a task is built from them without sending any request.
     */
    @Override
    protected DongleResult researchWithCrutches() throws UsbRequestFailedException, WeirdReplyException {

        if(this.lastSession != null && this.session != null && this.parserState != null && this.parserState.isRunning()) {
            UsbFilterInfo info = new UsbFilterInfo(lastSession, filterSet.getFilterSettings());
            SignalBuffer buffer = getLink();
            return createTask(this.lastSession, this.session, buffer, info);
        }

        FilterSettings filter = filterSet.getFilterSettings();
        // Requests the channel with the filter set's filter frequency and the crutchMode code. Settings
        // and device info are then collected until the first data frame.
        SetChannelRequest setChannelRequest = new SetChannelRequest(filter.frequency, crutchMode.getCode());
        sendRequest(setChannelRequest);

        SettingsV1 settings = null;
        DeviceInfo devInfo = null;
        // Settings and device info may arrive in any order. The first ECG frame ends the loop, and
        // if either is still missing the caller is told to reconnect.
        while (true) {
            Reply reply = readReply(true);
            if(reply instanceof ReadSettingsReply) {
                ReadSettingsReply settingsReply = (ReadSettingsReply)reply;
                settings = settingsReply.getSettings();
                // Calibration mode is set on every settings reply, so whichever one is kept last
                // carries it.
                settings.setCalibrationMode(crutchMode);
            }
            else if(reply instanceof DeviceInfoReply) {
                DeviceInfoReply deviceReply = (DeviceInfoReply)reply;
                devInfo = deviceReply.getDeviceInfo();
            }
            else if(reply instanceof EcgLeadsData) {
                if(settings == null || devInfo == null)
                    return new DongleResult(DongleStatus.ShouldReconnectDevice);
                // parserState takes the frame's mode, and the same instance becomes the settings'
                // mode.
                settings.mode = this.parserState = reply.getDeviceMode();
                FilterSettings filterSettings = filter.copy(true);
                filterSet.setFilterSettings(filterSettings);
                FilterInfo filterInfo = device.createFilterFor(deviceInfo, settings, filterSettings, false);
                this.session = devInfo;
                device.getDevice().setDeviceInfo(devInfo);
                this.lastSession = settings;
                // The first frame itself goes to createTask in place of a buffer from getLink.
                return createTask(settings, devInfo, (EcgLeadsData)reply, filterInfo);
            }
        }
    }
}
