/*
 * Contract for a session with one connected device, covering open and connection state, identity
 * reads, access-code setup, research start, synchronization, filter application and access to its
 * Signal, DeviceLink and request results. Exchanges such as synchronize, getSignal and readInfo
 * declare WeirdReplyException.
 */
package ecg.device;

import dongle.protocol.FilterSet;
import link.ResearchOptions;

import channels.ChannelFilters;

import dongle.output.DongleResult;

import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public interface DeviceSession {
    DeviceInfo getDeviceInfo();

    boolean isOpen();

    boolean isConnected();

    long getTimestamp();

    FilterSet getProtocol();

    IDevice getDevice();

    boolean isBusy();

    void setRequiredAccessCode(long accessCode);

    void reset();

    boolean isStarted();

    void setEnabled(boolean enabled) throws WeirdReplyException;

    int getIndex();

    /**
     * Starts a research with the given options. Access-code and reply errors surface as checked
     * exceptions.
     */
    DongleResult startResearch(ResearchOptions options) throws UsbRequestFailedException, BadAccessCodeException, WeirdReplyException;

    void close();

    void synchronize() throws WeirdReplyException;

    /**
     * The returned Signal is the type ChannelConfig.createAll expands into per-channel settings.
     */
    Signal getSignal() throws WeirdReplyException;

    /**
     * Takes the same ChannelFilters type that DeviceLink.applyConfig accepts and returns a
     * FilterInfo.
     */
    FilterInfo applyFilter(ChannelFilters filters, FilterSettings mode) throws WeirdReplyException;

    void release();

    void start() throws RequestFailedException;

    DeviceInfo readInfo() throws WeirdReplyException;

    DeviceLink getLink () throws UsbRequestFailedException;

    RequestResult getResult() throws WeirdReplyException;

    int getState();
}
