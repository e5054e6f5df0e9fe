package ecg.device;

import protocol.Protocol;
import protocol.Request;

import channels.ChannelFilters;

import dongle.output.DongleResult;

import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterMode;

/**
 * Open connection to one device covering requests, signal setup and filtering. Most device calls
 * can fail with WeirdReplyException.
 */
public interface DeviceSession {
    DeviceInfo getDeviceInfo();

    boolean isOpen();

    boolean isConnected();

    long getTimestamp();

    Protocol getProtocol();

    IDevice getDevice();

    boolean isBusy();

    void setTimeout(long timeout);

    void reset();

    boolean isStarted();

    void setEnabled(boolean enabled) throws WeirdReplyException;

    int getIndex();

    /**
     * Sends one request. Transport, access-code and reply errors surface as checked exceptions.
     */
    DongleResult sendRequest(Request request) throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException;

    void close();

    void synchronize() throws WeirdReplyException;

    Signal getSignal() throws WeirdReplyException;

    FilterInfo applyFilter(ChannelFilters filters, FilterMode mode) throws WeirdReplyException;

    void release();

    void start() throws RequestFailedException;

    DeviceInfo readInfo() throws WeirdReplyException;

    DeviceLink getLink () throws UsbRequestFailedException;

    RequestResult getResult() throws WeirdReplyException;

    int getState();
}
