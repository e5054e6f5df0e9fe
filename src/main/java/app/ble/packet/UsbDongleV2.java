/*
 * Session for the version-2 dongle protocol. exchange sends a request and, if a reply is expected,
 * returns the next reply from readReply. runResearch reads the serial result once, reads device
 * info and builds SettingsV2, then polls settings packets until all leads are active. It then
 * sends a start and reads replies until the first ECG data packet, returning a reconnect status if
 * the leads are still incomplete at that point. sentCount and receivedCount are exposed through
 * getIndex and getState.
 */
package app.ble.packet;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import channels.ChannelFilters;
import dongle.output.DongleResult;
import driver.DongleStatus;
import link.ConfirmCallback;
import link.ConnectionParams;
import device.protocol.DeviceMode;
import device.protocol.EcgFilter;
import device.protocol.Reply;
import device.protocol.Request;
import device.protocol.v2.ControlRequest;
import device.protocol.v2.DeviceInfoReply;
import device.protocol.v2.FilteredEcgLeadsData;
import device.protocol.v2.GetAccessCodeRequest;
import device.protocol.v2.ReadIdentityRequest;
import device.protocol.v2.ReadSettingsReply;
import device.protocol.v2.ReadSettingsRequest;
import device.protocol.v2.SerialNumberReply;
import device.settings.SettingsV2;
import ecg.device.DeviceInfo;
import ecg.device.RequestResult;
import ecg.device.Signal;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

public class UsbDongleV2 extends AbstractDongle {
  private final EcgFilter filter;

  protected final AtomicInteger sentCount;
  protected final AtomicInteger receivedCount;
  private final int bufferSize;

  private SettingsV2 lastResearch;
  private RequestResult deviceId;

  public UsbDongleV2(Context context, DongleTransport transport, ConnectionParams params, ConfirmCallback callback) {
    super(context, transport, params, callback);

    // The buffer size given to the filter is also kept for every SettingsV2 built later.
    filter = new EcgFilter().configure(2, 2, bufferSize = 100);

    sentCount = new AtomicInteger(0);
    receivedCount = new AtomicInteger(0);
  }
  /**
   * Stores the info on this session and on the dongle and binds the filter to fresh settings.
   * Capabilities 3 selects configure(10, 5); any other value selects configure(8, 4).
   */
  private SettingsV2 configureResearch(final DeviceInfo config) {
    deviceInfo = config;
    transport.getDongle().setDeviceInfo(config);
    SettingsV2 settings = new SettingsV2(config, bufferSize, false);
    filter.setSignal(settings);
    if (config.capabilities == 3) {
      settings.configure(10, 5, false);
    }
    else {
      settings.configure(8, 4, false);
    }
    return settings;
  }
  private Reply exchange(final Request request) throws WeirdReplyException {
    sentCount.incrementAndGet();
    transport.send(request);
    // Counted after sending, whether or not a reply comes, so both counters advance once per
    // exchange.
    receivedCount.incrementAndGet();
    return request.isReplyExpected() ? readReply(true) : null;
  }
  private ReadSettingsReply requestPacket(int packetId) throws WeirdReplyException {
    // Draining before and after keeps stale packets from being taken as the answer. Replies of
    // another type or index are dropped, and the request is sent again.
    transport.drainPackets();
    while (true) {
      Reply reply = exchange(new ReadSettingsRequest(packetId));
      if (reply instanceof ReadSettingsReply) {
        ReadSettingsReply packet = (ReadSettingsReply) reply;
        if (packet.getSettingsIndex() == packetId) {
          transport.drainPackets();
          return packet;
        }
      }
    }
  }
  /**
   * Re-reads settings packets until all leads are active. Packet 1 is read only when the channel
   * count exceeds 3, and packet 2 only when it exceeds 5.
   */
  private void readLeadSettings(SettingsV2 settings) throws WeirdReplyException {
    if (!settings.isAllLeadsActive()) {
      while(true) {
        requestPacket(0).applySettings(settings, deviceInfo);
        if (settings.channelCount > 3) {
          requestPacket(1).applySettings(settings, deviceInfo);
          if (settings.channelCount > 5) {
            requestPacket(2).applySettings(settings, deviceInfo);
          }
        }
        // The whole set of packets is re-read until every lead reports active.
        if (settings.isAllLeadsActive())
          break;
      }
    }
  }

  @Override
  public FilteredEcgLeadsData getLink() throws UsbRequestFailedException {
    FilteredEcgLeadsData ecg = (FilteredEcgLeadsData) filter.next();
    transport.requestSamples(ecg);
    // The mode is replaced, not updated, whenever the ECG packet reports a different code.
    if (mode == null || mode.getCode() != ecg.getDeviceMode().getCode()) {
      mode = new DeviceMode(ecg.getDeviceMode().getCode());
    }
    return ecg;
  }

  @Override
  public long getTimestamp() {
    // Stays 0 until runResearch or a caller has stored the serial result.
    return deviceId == null ? 0L : deviceId.timestamp;
  }

  @Override
  public void setRequiredAccessCode(long accessCode) { }
  @Override
  public void setEnabled(boolean enabled) throws WeirdReplyException {
    try {
      exchange(ControlRequest.createStop());
      exchange(new ReadSettingsRequest(0));
      int counter = 0;
      while (mode != null && mode.isRunning()) {
        Reply reply = readReply(false);
        if (reply == null)
          break;
        mode = reply.getDeviceMode();
        // still active after several replies: send the stop again
        if (++counter > 3 && mode.isRunning()) {
          exchange(ControlRequest.createStop());
          exchange(new ReadSettingsRequest(0));
        }
      }
    }
    finally {
      // Runs even after an exception; the argument only decides whether filterSet hears that the
      // research stopped.
      if (enabled) {
        filterSet.onResearchStopped();
      }
    }
  }
  @Override
  public int getIndex() {
    return sentCount.get();
  }
  @Override
    public void synchronize() throws WeirdReplyException {
    Reply reply;
    Log.d("usb_dongle_v2", "ensureResearchStopped");
    // The lock is checked before each settings request, including the first, so an unlocked
    // transport returns without sending.
    for (reply = null; reply == null; reply = exchange(new ReadSettingsRequest(0))) {
      if (!transport.isLocked()) {
        return;
      }
    }
    //noinspection StatementWithEmptyBody
    while (readReply(false) != null);
    if (!(reply instanceof ReadSettingsReply)) {
      // Until a settings reply arrives, the device is stopped again before each new settings
      // request.
      for (reply = null; !(reply instanceof ReadSettingsReply); reply = exchange(new ReadSettingsRequest(0))) {
        setEnabled(false);
      }
    }

    Log.d("usb_dongle_v2", "ensureResearchStopped done");
  }
  @Override
    public Signal getSignal() throws WeirdReplyException {
    // Device info is read once and cached, but each call rebuilds the settings and re-reads lead
    // settings.
    if (deviceInfo == null)
      deviceInfo = readInfo();
    if (deviceInfo != null) {
      SettingsV2 config = configureResearch(deviceInfo);
      readLeadSettings(config);
      return config;
    }
    return null;
  }
  @Override
  public FilterInfo applyFilter(ChannelFilters set, FilterSettings config) {
    return transport.createFilter(set, config);
  }

  @Override
  public void start() throws RequestFailedException {
    // This device is started only through runResearch's start request.
    throw new RequestFailedException("Not applicable for this device");
  }

  @Override
    public DeviceInfo readInfo() throws WeirdReplyException {
    Reply reply;
    transport.drainPackets();
    // The identity request is sent once; later replies are read without resending until a
    // DeviceInfoReply arrives.
    for (reply = exchange(new ReadIdentityRequest()); !(reply instanceof DeviceInfoReply); reply = readReply(true)) { }
    return ((DeviceInfoReply)reply).getDeviceInfo();
  }
  @Override
    public RequestResult getResult() throws WeirdReplyException {
    Reply reply;
    // The access-code request is resent for each reply that is not a serial number; the serial
    // becomes the result's timestamp.
    for (reply = null; !(reply instanceof SerialNumberReply); reply = exchange(new GetAccessCodeRequest())) { }
    long timestamp = ((SerialNumberReply)reply).getSerial();
    return new RequestResult(timestamp);
  }

  @Override
  public int getState() {
    return receivedCount.get();
  }

  @Override
    protected Reply parseReply(ByteBuffer buf) throws WeirdReplyException {
    // Type bytes come from the backing array's first two bytes, whatever the buffer position. Only
    // data type 1 with reply types 1, 2, 3 or 6 is recognised.
    byte dataType = buf.array()[0];
    byte type = buf.array()[1];
    if (dataType == 1) {
      if (type == 1) {
        return new ReadSettingsReply(buf);
      }
      if (type == 2) {
        return filter.parse(buf);
      }
      if (type == 3) {
        return new DeviceInfoReply(buf);
      }
      if (type == 6) {
        return new SerialNumberReply(buf);
      }
    }
    // An unrecognised empty buffer is null. Anything else unrecognised throws in strict mode.
    if (buf.position() == 0)
      return null;
    if (!Reply.LENIENT)
      throw new WeirdReplyException("unsupported reply type: " + type, buf);
    else
      return null;
  }
  @Override
    protected DongleResult runResearch() throws UsbRequestFailedException, WeirdReplyException {
    SettingsV2 settings;
    // The serial result is fetched only once for this session object.
    if (deviceId == null)
      deviceId = getResult();
    settings = configureResearch(readInfo());
    readLeadSettings(settings);
    // The start carries the serial timestamp and the frequency multiplier and averaging from the
    // completed settings.
    ControlRequest start = ControlRequest.createStart(deviceId.timestamp, settings.frequencyMultiplier, settings.average, 0, false);
    exchange(start);
    SettingsV2 cfg = null;
    FilterInfo info = null;
    while (true) {
      Reply reply = readReply(true);
      if (reply instanceof DeviceInfoReply) {
        // A device info reply after the start rebuilds cfg. Filter info is built from the current
        // settings, the filter set's settings and the start's unsigned flag.
        cfg = configureResearch(((DeviceInfoReply) reply).getDeviceInfo());
        FilterSettings filterConfig = filterSet.getFilterSettings();
        info = transport.createFilterFor(filter, settings, filterConfig, start.isUnsignedStart());
      }
      else {
        if (reply instanceof ReadSettingsReply) {
          // Settings replies before any device info reply are ignored. Once cfg has all leads
          // active, it replaces settings.
          if (cfg != null) {
            ((ReadSettingsReply)reply).applySettings(cfg, deviceInfo);
            if (cfg.isAllLeadsActive()) {
              settings = cfg;
            }
          }
        }
        else if (reply instanceof FilteredEcgLeadsData) {
          // The first ECG data packet ends the wait only if the settings are complete. Otherwise
          // the run returns ShouldReconnectDevice without reading any data.
          if (settings.isAllLeadsActive()) {
            break;
          }
          // have to restart
          return new DongleResult(DongleStatus.ShouldReconnectDevice);
        }
      }
    }
    FilteredEcgLeadsData ecg = getLink();
    lastResearch = settings;
    // info stays null if no device info reply arrived before the ECG data.
    return newResearch(settings, deviceInfo, ecg, info);
  }
}
