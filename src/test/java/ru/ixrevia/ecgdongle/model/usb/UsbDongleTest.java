/*
 * Drives DongleUsbDevice and its DeviceSession against devices plugged in by UsbDongleStandIn,
 * with a StandInDongle object that records what the session sends: stops, interface, transfer
 * type, last access code and running state. The tests cover protocol detection, the USB permission
 * broadcast, starting a research on protocols 1, 2 and 3, the reply mode read from preferences,
 * which access code is sent, and how bad devices and replies fail. Reply.LENIENT is shared static
 * state and is reset after every test.
 */
package ru.ixrevia.ecgdongle.model.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import channels.ChannelFilters;
import device.protocol.Reply;
import device.protocol.v1.EcgLeadsData;
import device.settings.SettingsV1;
import device.settings.SettingsV2;
import dongle.output.DongleResult;
import driver.DongleStatus;
import ecg.device.DeviceSession;
import ecg.device.PermissionState;
import ecg.device.ReplyMode;
import ecg.device.RequestResult;
import leads.Lead;
import link.ResearchOptions;
import preferences.SettingsStorage;
import ru.ixrevia.ecgdongle.model.SignalBuffer;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;
import standin.StandInDongle;
import standin.UsbDongleStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsbDongleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SettingsStorage.get(context);

    @After
    public void lenientOff() {
        // Reset here so the lenient mode one test switches on cannot change how later tests parse
        // replies.
        Reply.LENIENT = false;
    }

    private DongleUsbDevice plugIn(int protocol, StandInDongle firmware, ReplyMode crutches) {
        // The reply mode is stored by ordinal before the device is built, and commit writes it
        // synchronously so the session opened later sees it.
        prefs.edit().putInt("dongle.replyMode", crutches.ordinal()).commit();
        return new DongleUsbDevice(UsbDongleStandIn.plugIn(context, protocol, firmware, true));
    }

    private DeviceSession open(DongleUsbDevice dongle) {
        DeviceSession session = dongle.openSession(context, null, null);
        session.reset();
        return session;
    }

    @Test
    public void findsTheDongleAndGetsPermission() {
        UsbDevice usb = UsbDongleStandIn.plugIn(context, 1, new StandInDongle(1, 2), false);
        DongleUsbDevice dongle = new DongleUsbDevice(usb);
        assertEquals(1, dongle.protocolVersion());
        // protocolVersionOf reads the version straight from a UsbDevice, and gives -1 for a device
        // it does not support.
        assertEquals(3, DongleUsbDevice.protocolVersionOf(UsbDongleStandIn.plugIn(context, 3, new StandInDongle(2, 2), false)));
        UsbDevice other = UsbDongleStandIn.unsupported();
        assertEquals(-1, DongleUsbDevice.protocolVersionOf(other));

        List<IDevice> granted = new ArrayList<>();
        assertFalse(dongle.hasPermission(context));
        assertEquals(PermissionState.PermissionRequested, dongle.requestPermission(context, granted::add));
        // The listener is not called until the system answers.
        assertTrue(granted.isEmpty());
        // the system answers through an intent for this app alone
        assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        UsbDongleStandIn.grantPermission(context, usb);
        // The grant arrives as a broadcast, so the main looper must run before the listener sees
        // the dongle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, granted.size());
        assertEquals(dongle, granted.get(0));
        // With permission held no request is made, so a null listener is accepted.
        assertEquals(PermissionState.HadPermission, dongle.requestPermission(context, null));
        assertTrue(dongle.isAttached(context));

        UsbDongleStandIn.unplug(context, usb);
        assertFalse(dongle.isAttached(context));
        // After unplugging, the permission check reports the device as gone.
        assertEquals(PermissionState.NoDevice, dongle.ensurePermission(context));
    }

    @Test
    public void recordsFromV1DongleWithCrutches() throws Exception {
        StandInDongle firmware = new StandInDongle(1, 2);
        // The firmware is already running, so the session must stop it once before starting again.
        firmware.startResearch();
        DeviceSession session = open(plugIn(1, firmware, ReplyMode.DuplicateReplies));

        DongleResult result = session.startResearch(new ResearchOptions(0));

        assertEquals("a running research is stopped first", 1, firmware.stops);
        assertTrue(firmware.isRunning());
        assertEquals(0, firmware.interfaceId);
        // Protocol 1 uses interface 0 with interrupt transfers; protocol 2 below uses interface 1
        // with bulk transfers.
        assertEquals(UsbTransferType.Interrupt.getTypeCode(), firmware.transferType);
        assertTrue(result.packet instanceof EcgLeadsData);
        SettingsV1 settings = (SettingsV1) result.session.getConfig();
        // The reply mode stored in preferences ends up as the settings' calibration mode.
        assertEquals(ReplyMode.DuplicateReplies, settings.getCalibrationMode());
        assertEquals(firmware.uuid, result.session.getInfo().uuid);

        SignalBuffer data = (SignalBuffer) session.getLink();
        float[] lead = new float[100];
        data.copyFloatSamples(Lead.II, 0, 100, lead, 0);
        // Each float sample is the raw value of channel 0 times that channel's scale; the check
        // uses sample 5 of lead II with a 1e-4 tolerance.
        assertEquals(data.getRawData()[0][5] * settings.getScaledValue(0), lead[5], 1e-4);

        FilterInfo filter = session.applyFilter(new ChannelFilters(result.session, false), new FilterSettings());
        assertTrue(filter.enabled);

        session.setEnabled(true);
        assertFalse(firmware.isRunning());
        session.release();
        // Releasing the session saves reply and request counters to preferences, the latter equal
        // to the session index.
        assertTrue(prefs.getInt("dongle.stats.gotReplies", 0) > 0);
        assertEquals(session.getIndex(), prefs.getInt("dongle.stats.requests", -1));
    }

    @Test
    public void recordsFromV1DongleWithTheAccessCode() throws Exception {
        StandInDongle firmware = new StandInDongle(1, 2);
        DeviceSession session = open(plugIn(1, firmware, ReplyMode.No));
        // Supplying the firmware's own serial as the required code makes the result a SignalBuffer
        // and the serial the session timestamp.
        session.setRequiredAccessCode(firmware.serial);

        DongleResult result = session.startResearch(new ResearchOptions(0));

        assertTrue(result.packet instanceof SignalBuffer);
        assertEquals(firmware.serial, session.getTimestamp());
        assertTrue(firmware.isRunning());
    }

    @Test
    public void filtersInTheDeviceWhenTheSignalIsNotSupported() throws Exception {
        StandInDongle firmware = new StandInDongle(1, 2);
        DeviceSession session = open(plugIn(1, firmware, ReplyMode.SingleCommand));
        DongleResult result = session.startResearch(new ResearchOptions(0));

        FilterSettings off = new FilterSettings();
        off.mode = 0x03;
        // With this filter mode on a SingleCommand session, the filter is expected to be enabled
        // yet list no filters.
        UsbFilterInfo filter = (UsbFilterInfo) session.applyFilter(new ChannelFilters(result.session, false), off);

        assertTrue(filter.enabled);
        assertEquals(0, filter.getFilters().size());
    }

    @Test
    public void recordsFromV2Dongle() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 8);
        firmware.firmware = 0x02000107;
        DeviceSession session = open(plugIn(2, firmware, ReplyMode.No));
        // The channel count is known once the session opens, before any research.
        assertEquals(8, session.getSignal().getChannelCount());

        DongleResult result = session.startResearch(new ResearchOptions(0));

        assertEquals(1, firmware.interfaceId);
        assertEquals(UsbTransferType.Bulk.getTypeCode(), firmware.transferType);
        SettingsV2 settings = (SettingsV2) result.session.getConfig();
        assertTrue(settings.isAllLeadsActive());
        assertEquals(8, settings.getChannelCount());
        assertEquals(1000, settings.getFrequency());
        // With no code required, stored or requested, the serial itself is sent as the access
        // code.
        assertEquals(firmware.serial, firmware.lastAccessCode);
        SignalBuffer data = (SignalBuffer) result.packet;
        assertEquals(8, data.getRawData().length);

        session.setEnabled(true);
        assertFalse(firmware.isRunning());
    }

    @Test
    public void recordsFromV3DongleInFastMode() throws Exception {
        DeviceSession session = open(plugIn(3, new StandInDongle(3, 2), ReplyMode.No));
        SettingsV2 settings = (SettingsV2) session.startResearch(new ResearchOptions(0)).session.getConfig();
        assertEquals(1000, settings.getFrequency());
        // Protocol 3 runs at 1000 like protocol 2, with two groups.
        assertEquals(2, settings.getGroupCount());
    }

    @Test
    public void asksToReconnectWhenDataComesBeforeTheSettings() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        // Data arrives before the settings, which the session answers with ShouldReconnectDevice.
        firmware.sendSettingsOnStart = false;
        DongleUsbDevice dongle = plugIn(2, firmware, ReplyMode.No);
        DeviceSession session = open(dongle);
        assertEquals(DongleStatus.ShouldReconnectDevice, session.startResearch(new ResearchOptions(0)).status);

        UsbDongleStandIn.unplug(context, dongle.getDevice());
        // Once the device is gone, the same call reports a disconnection instead.
        assertEquals(DongleStatus.DisconnectedWhileCommunicating, session.startResearch(new ResearchOptions(0)).status);
    }

    @Test
    public void refusesAnAccessCodeTheDeviceDoesNotGive() throws Exception {
        DeviceSession session = open(plugIn(2, new StandInDongle(2, 2), ReplyMode.No));
        // The firmware does not give 42, so starting must throw BadAccessCodeException.
        session.setRequiredAccessCode(42);
        try {
            session.startResearch(new ResearchOptions(0));
            fail("started with a wrong access code");
        } catch (BadAccessCodeException expected) {
        }
    }

    @Test
    public void takesTheAccessCodeFromEachSource() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        DongleUsbDevice dongle = plugIn(2, firmware, ReplyMode.SingleCommand);
        DeviceSession required = open(dongle);
        required.setRequiredAccessCode(777);
        required.startResearch(new ResearchOptions(0));
        assertEquals(777, firmware.lastAccessCode);

        // A new session without a required code takes the stored 555.
        prefs.edit().putLong("dongle.accessCode", 555).commit();
        open(dongle).startResearch(new ResearchOptions(0));
        assertEquals(555, firmware.lastAccessCode);

        // A request result outranks the stored 555, so 999 is sent.
        dongle.setRequestResult(new RequestResult(999L));
        open(dongle).startResearch(new ResearchOptions(0));
        assertEquals(999, firmware.lastAccessCode);

        // A request result of 0 counts as none; with the stored code also removed, the serial is
        // sent.
        dongle.setRequestResult(new RequestResult(0));
        prefs.edit().remove("dongle.accessCode").commit();
        open(dongle).startResearch(new ResearchOptions(0));
        assertEquals(firmware.serial, firmware.lastAccessCode);
    }

    @Test
    public void refusesAnUnsupportedDevice() {
        UsbDevice other = UsbDongleStandIn.unsupported();
        try {
            // Opening a session on an unsupported device throws a RuntimeException whose message
            // starts with "bad device".
            new DongleUsbDevice(other).openSession(context, null, null);
            fail("opened an unsupported device");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("bad device"));
        }
    }

    @Test
    public void handlesNullAndUnknownReplies() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        // Cast to reach readReply.
        AbstractUsbDongle session = (AbstractUsbDongle) open(plugIn(2, firmware, ReplyMode.No));
        byte[] unknown = new byte[64];
        unknown[0] = 1;
        unknown[1] = 9;
        // A 64-byte reply the session does not recognise; strict parsing throws
        // WeirdReplyException.
        firmware.inject(unknown);
        try {
            session.readReply(false);
            fail("an unknown reply was accepted");
        } catch (WeirdReplyException expected) {
        }

        Reply.LENIENT = true;
        firmware.inject(unknown);
        // In lenient mode the same reply is read as null rather than an error.
        assertNull(session.readReply(false));
        assertNull("an empty read is no reply", session.readReply(false));
    }
}
