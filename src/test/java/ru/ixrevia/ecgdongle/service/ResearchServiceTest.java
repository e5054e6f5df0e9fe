/*
 * Checks DongleResearchService through its binder, with no activity involved. Each test gets a
 * newly created service whose registered binder has a listener collecting job changes. attach
 * hands the service a ConnectionRequest for a USB device and hooks a JobListener that records
 * every event the job raises. Tests then post events, send system broadcasts or unregister the
 * client, and use until to wait for the controller's state. They check the foreground
 * notification, saved files and database records, and that the service drops its job and releases
 * the dongle once the job ends.
 */
package ru.ixrevia.ecgdongle.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixrevia.ecgdongle.router.AppStartTest.until;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import client.ConnectionRequest;
import driver.EventStateMachine;
import driver.ResearchEvent;
import jobs.JobListener;
import link.ResearchOptions;
import ru.ixrevia.common.db2.Database;
import ru.ixrevia.ecgdongle.model.ResearchJob;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;
import standin.StandInDongle;
import standin.UsbDongleStandIn;
import state.ResearchState;

@RunWith(RobolectricTestRunner.class)
public class ResearchServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private DongleResearchService service;
    private ResearchServiceBinder binder;
    /**
     * Callbacks fill both lists while until polls them, and copy-on-write lists let them be read
     * while entries are being appended.
     */
    private final List<ResearchEvent> events = new CopyOnWriteArrayList<>();
    private final List<ResearchJob> changes = new CopyOnWriteArrayList<>();

    @Before
    public void bind() {
        service = Robolectric.buildService(DongleResearchService.class).create().get();
        binder = (ResearchServiceBinder) service.onBind(new Intent());
        // Registering marks a client as present; the abandon test shows that the job is dropped
        // when no client stays registered.
        binder.register();
        binder.setListener(changes::add);
    }

    private ResearchJob attach(UsbDevice usb, long accessCode) throws Exception {
        // The research options carry the access code: 0 succeeds in these tests, and 42 is refused
        // below.
        binder.attachDevice(new ConnectionRequest(new StartScanningConfig(new DongleUsbDevice(usb), 0), new ResearchOptions(accessCode)));
        ResearchJob job = binder.getJob();
        // The listener is added only after attach returns, so events raised before that point
        // never reach events.
        job.getController().addListener(new JobListener() {
            @Override
            public void onJobStatusChanged(EventStateMachine j, ResearchState oldStatus, ResearchState newStatus) {
            }

            @Override
            public void onJobNotification(EventStateMachine j, ResearchEvent event) {
                events.add(event);
            }
        });
        return job;
    }

    private ResearchJob showing(StandInDongle firmware) throws Exception {
        // The dongle is plugged in with permission granted and attached with access code 0.
        ResearchJob job = attach(UsbDongleStandIn.plugIn(context, 2, firmware, true), 0);
        until(() -> job.getController().getStatus() == ResearchState.Showing);
        return job;
    }

    @Test
    public void recordsAResearchInTheForeground() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        ResearchJob job = showing(firmware);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // While a job runs, the static currentJob refers to it.
        assertSame(job, DongleResearchService.currentJob);
        assertNotNull(job.getController().getScanState());

        job.getController().postEvent(ResearchEvent.StartedSaving);
        until(() -> job.getResearch() != null && job.getResearch().getDurationMillis() > 100);
        File record = new File(job.getResearch().getCardiogramFiles().get(0).getPath());
        // finish(true) leads to a completed, saved research with its cardiogram file written.
        job.getController().finish(true);
        until(() -> job.getController().getStatus() == ResearchState.Finished);

        assertTrue(job.getResearch().isCompleted());
        assertTrue(record.length() > 200);
        assertEquals(1, Database.getInstance().records().countBetween(0, Long.MAX_VALUE));
        until(() -> !firmware.isRunning());
        // Once the job ends, both the static currentJob and the service's own job are cleared, and
        // the binder listener has seen exactly one change over the whole run.
        assertNull(DongleResearchService.currentJob);
        assertNull(service.getJob());
        assertEquals(1, changes.size());
    }

    @Test
    public void showsStatusNotifications() throws Exception {
        ResearchJob job = showing(new StandInDongle(2, 2));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        job.getController().postEvent(ResearchEvent.StartedSaving);
        // The status notification uses id 2 with no tag, and its text shows the elapsed recording
        // time, moving from 0:00 to 0:01.
        until(() -> shadowOf(notifications).getNotification(null, 2) != null);
        assertEquals("Recording 0:00", shadowOf(shadowOf(notifications).getNotification(null, 2)).getContentText());
        until(() -> "Recording 0:01".contentEquals(shadowOf(shadowOf(notifications).getNotification(null, 2)).getContentText()));

        // A disconnect event finishes the job, and the notification text switches to the finished
        // message.
        job.getController().postEvent(ResearchEvent.DisconnectedBroadcast);
        until(() -> job.getController().getStatus() == ResearchState.Finished);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(null, 2)).getContentText().toString().startsWith("Research finished"));
    }

    @Test
    public void terminatesAndReleasesTheDongleWhenTheChargerIsPluggedIn() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        ResearchJob job = showing(firmware);
        job.getController().postEvent(ResearchEvent.StartedSaving);
        until(() -> job.getController().getStatus() == ResearchState.Saving);
        // A connected charger terminates a recording rather than finishing it.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        until(() -> job.getController().getStatus() == ResearchState.Terminated);
        assertTrue(events.contains(ResearchEvent.ChargerPluggedIn));

        // Cleanup is complete once the firmware has stopped and jobConnection is null. By then
        // foreground mode has stopped, and jobRegistry's saveTimer, read by reflection, is null.
        until(() -> !firmware.isRunning() && service.jobConnection == null);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(ReflectionHelpers.getField(service.jobRegistry, "saveTimer"));
    }

    @Test
    public void endsTheResearchOfAnUnsupportedDevice() throws Exception {
        UsbDevice unsupported = UsbDongleStandIn.unsupported();
        // The unsupported device is granted permission, so the job ends only because of the device
        // itself.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(unsupported, true);
        ResearchJob job = attach(unsupported, 0);
        until(() -> job.getController().getStatus() == ResearchState.Finished);
        assertNull(service.getJob());
    }

    @Test
    public void endsTheResearchWhenItsDeviceIsDetached() throws Exception {
        UsbDevice usb = UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true);
        ResearchJob job = attach(usb, 0);
        until(() -> job.getController().getStatus() == ResearchState.Showing);
        // The detach broadcast names the job's own device in EXTRA_DEVICE.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
        until(() -> job.getController().getStatus() == ResearchState.Finished);
        assertTrue(events.contains(ResearchEvent.DisconnectedBroadcast));
    }

    @Test
    public void abandonsTheJobOfAClientThatDoesNotComeBack() throws Exception {
        ResearchJob job = showing(new StandInDongle(2, 2));
        job.getController().postEvent(ResearchEvent.StartedSaving);
        until(() -> job.getController().getStatus() == ResearchState.Saving);

        // Unregistering and registering again before the looper advances 1100 ms keeps the job,
        // and no abandon event follows.
        binder.unregister();
        binder.register();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(events.contains(ResearchEvent.ResearchServiceAbandoned));

        // With no client registered for 1100 ms of looper time, the job is terminated as
        // abandoned.
        binder.unregister();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        until(() -> job.getController().getStatus() == ResearchState.Terminated);
        assertTrue(events.contains(ResearchEvent.ResearchServiceAbandoned));
    }

    @Test
    public void refusesABadAccessCodeAsAnIncompatibleDevice() throws Exception {
        ResearchJob job = attach(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true), 42);
        until(() -> events.contains(ResearchEvent.IncompatibleDevice));
        // IncompatibleDevice must come immediately after DongleStoppedScanning in the event order.
        assertEquals(events.indexOf(ResearchEvent.DongleStoppedScanning) + 1, events.indexOf(ResearchEvent.IncompatibleDevice));
        until(() -> job.getController().getStatus() == ResearchState.Finished);
    }

    @Test
    public void handlesASecondAttach() throws Exception {
        UsbDevice usb = UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true);
        ResearchJob job = attach(usb, 0);
        until(() -> changes.size() == 1);
        // Sleeping 3100 ms leaves the first job initialising for more than 3 s. Past that age a
        // second attach to the same device throws ShouldReconnectDeviceException, and the service
        // no longer holds a job.
        Thread.sleep(3100);
        try {
            attach(usb, 0);
            fail("a job initialising for over 3 s was kept");
        } catch (ShouldReconnectDeviceException expected) {
        }
        assertNull(service.getJob());

        ResearchJob second = showing(new StandInDongle(2, 2));
        // Attaching again with the config of a job that is already Showing keeps that job: the
        // third change reported is the same object.
        binder.attachDevice(new ConnectionRequest(second.getScanRequest().getConfig(), new ResearchOptions(0)));
        until(() -> changes.size() == 3 && changes.get(2) == second);

        // Detaching clears both the static currentJob and the service's job immediately, with no
        // wait.
        binder.detachJob(second);
        assertNull(DongleResearchService.currentJob);
        assertNull(service.getJob());
    }
}
