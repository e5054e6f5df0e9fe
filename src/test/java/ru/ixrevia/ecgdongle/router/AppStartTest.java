/*
 * Drives the main activity end to end under Robolectric, with USB and BLE dongles supplied by the
 * standin classes. It checks which page fills page_container as dongles appear, as permissions are
 * answered, as recordings start and stop, and as devices go away. Most tests build the service
 * through serviceForBinding, so the activity's bind reaches that binder and the test can read its
 * ResearchJob. Background work is awaited with until, which alternates short sleeps with
 * main-looper idling, and pages are driven by pressing their buttons by label. Tests that leave a
 * job running detach it at the end, and BleTransport's static field is cleared after every test.
 */
package ru.ixrevia.ecgdongle.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import client.ConnectionRequest;
import driver.ResearchEvent;
import ecg.bluetooth.BleTransport;
import info.InfoFragment;
import link.ResearchOptions;
import results.ResearchResultsFragment;
import ru.ixrevia.common.db2.Database;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.StickResearchFragment;
import ru.ixrevia.ecgdongle.model.ResearchJob;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.service.ResearchServiceBinder;
import standin.BleDongleStandIn;
import standin.ShadowUsbPermissionDialog;
import standin.StandInDongle;
import standin.UsbDongleStandIn;
import state.ResearchState;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * These two fields are set only by recordFromBleDongle, so tests that read them must call it
     * first.
     */
    private ResearchServiceBinder binder;
    private MainActivityEcgStick activity;

    @After
    public void forgetBleTransport() {
        // Clears BleTransport's static instance field so that a transport left from one test does
        // not carry into the next.
        ReflectionHelpers.setStaticField(BleTransport.class, "instance", null);
    }

    private static Fragment page(MainActivityEcgStick activity) {
        // Returns the fragment now in page_container without first applying queued fragment
        // transactions, so callers idle the looper or use until before checking.
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, sleeping 10 ms and then running pending main-looper tasks each
        // round. That gives a condition about 5 s of sleep plus the idling time. A condition that
        // is already true returns without any idling.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails after the last round, this check fails the test with the
        // message "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void showing(ResearchJob job) throws InterruptedException {
        // Several tests wait for Showing before pressing a button or detaching the job.
        until(() -> job.getController().getStatus() == ResearchState.Showing);
    }

    /** The user presses the page's button with this word. */
    static void press(MainActivityEcgStick activity, String word) {
        // Only the direct children of the page's root view are searched, so a button nested in
        // another layout is not found. Every matching button is clicked. When nothing matches,
        // nothing happens here, and the caller's next until times out instead.
        ViewGroup view = (ViewGroup) page(activity).requireView();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof Button && word.contentEquals(((Button) view.getChildAt(i)).getText()))
                view.getChildAt(i).performClick();
        }
    }

    static ResearchServiceBinder serviceForBinding(Application context) {
        // Creates a real DongleResearchService and takes the binder its onBind returns, cast to
        // ResearchServiceBinder.
        ResearchServiceBinder binder = (ResearchServiceBinder) Robolectric.buildService(DongleResearchService.class).create().get().onBind(new Intent());
        // Registers that binder with the shadow application, so any bindService for
        // DongleResearchService receives this same object and the test can read the jobs the
        // activity starts.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, DongleResearchService.class), binder);
        return binder;
    }

    @Test
    public void waitsForADongle() {
        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        assertTrue(page(activity) instanceof DongleDetectionFragment);
        // The detection page shows the waiting background colour, while the research page uses
        // page_background.
        assertEquals(context.getColor(R.color.page_background_wait), ((ColorDrawable) activity.findViewById(R.id.page_container).getBackground()).getColor());

        // The charger message is reported only by toast, and showPage then switches pages
        // directly, with no dongle involved.
        activity.showStickEvent(5, null);
        assertEquals("Unplug the charger to record from the dongle", ShadowToast.getTextOfLatestToast());
        activity.showPage(Page.infoPage());
        assertTrue(page(activity) instanceof InfoFragment);
    }

    @Test
    public void recordsStopsAndShowsTheResults() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        // The dongle is plugged in with permission already granted before the activity starts, so
        // the app opens straight on the research page.
        UsbDongleStandIn.plugIn(context, 3, firmware, true);
        ResearchServiceBinder binder = serviceForBinding(context);

        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        // Idling lets the bind and the queued page change finish before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page(activity) instanceof StickResearchFragment);
        assertEquals(context.getColor(R.color.page_background), ((ColorDrawable) activity.findViewById(R.id.page_container).getBackground()).getColor());
        ResearchJob job = binder.getJob();
        showing(job);
        assertTrue(firmware.isRunning());

        press(activity, "Record");
        // Recording runs past 600 ms of research time so that the sample-count check below has
        // enough data to compare.
        until(() -> job.getResearch() != null && job.getResearch().getDurationMillis() > 600);
        press(activity, "Stop");
        until(() -> page(activity) instanceof ResearchResultsFragment);

        Research research = job.getResearch();
        // a protocol 3 dongle runs fast mode: average 16, multiplier 32, 1000 samples a second
        JSONObject device = new JSONObject(new String(Files.readAllBytes(new File(research.getFolderPath(context), "config.js").toPath()))).getJSONObject("di").getJSONObject("ca");
        assertEquals(16, device.getInt("ave"));
        assertEquals(32, device.getInt("freqMul"));
        assertEquals(1000, device.getInt("f"));
        // The .ecg file is counted as four bytes per sample. With f of 1000 and, for example, 700
        // ms recorded, about 700 samples are expected, and the check allows a difference of up to
        // 150.
        long samples = new File(research.getFolderPath(context), "0.ecg").length() / 4;
        assertEquals(research.getDurationMillis() * device.getInt("f") / 1000.0, samples, 150);
        // Exactly one database record shows that stopping saved this research once.
        assertEquals(1, Database.getInstance().records().countBetween(0, Long.MAX_VALUE));
        // The dongle must stop after saving, before New research is pressed.
        until(() -> !firmware.isRunning());

        press(activity, "New research");
        // New research must produce a fresh job, so the wait rejects the old job as well as null.
        until(() -> page(activity) instanceof StickResearchFragment && binder.getJob() != null && binder.getJob() != job);
        showing(binder.getJob());
        // The new job is detached so it does not keep running after the test.
        binder.detachJob(binder.getJob());
    }

    @Test
    public void recordsFromADonglePluggedInWhileWaiting() throws Exception {
        // Here the activity starts first, on the detection page, and the dongle arrives later.
        ActivityController<MainActivityEcgStick> app = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        ResearchServiceBinder binder = serviceForBinding(context);
        assertTrue(page(app.get()) instanceof DongleDetectionFragment);

        StandInDongle firmware = new StandInDongle(2, 2);
        UsbDongleStandIn.plugIn(app, 2, firmware, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page(app.get()) instanceof StickResearchFragment);
        showing(binder.getJob());
        assertTrue(firmware.isRunning());
        binder.detachJob(binder.getJob());
    }

    @Test
    public void asksForThePermissionToUseAPluggedInDongle() throws Exception {
        ActivityController<MainActivityEcgStick> app = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        ResearchServiceBinder binder = serviceForBinding(context);

        // The dialog is set to refuse, and the device is plugged in without permission, so the app
        // has to ask.
        ShadowUsbPermissionDialog.answer(context, false);
        UsbDevice refused = UsbDongleStandIn.plugIn(app, 2, new StandInDongle(2, 2), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The app has no permission to use the dongle", ShadowToast.getTextOfLatestToast());
        assertTrue(page(app.get()) instanceof DongleDetectionFragment);
        // The refused device is removed so that the next plug-in is a separate device.
        UsbDongleStandIn.unplug(context, refused);

        ShadowUsbPermissionDialog.answer(context, true);
        // Resetting the toasts shows that the message below appears again for the second device,
        // even though the dialog now agrees and the research page follows.
        ShadowToast.reset();
        UsbDongleStandIn.plugIn(app, 2, new StandInDongle(2, 2), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The app has no permission to use the dongle", ShadowToast.getTextOfLatestToast());
        assertTrue(page(app.get()) instanceof StickResearchFragment);
        showing(binder.getJob());
        binder.detachJob(binder.getJob());
    }

    @Test
    public void leavesTheResearchPageWhenTheDongleIsUnplugged() throws Exception {
        UsbDevice usb = UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true);
        ResearchServiceBinder binder = serviceForBinding(context);
        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        shadowOf(Looper.getMainLooper()).idle();
        ResearchJob job = binder.getJob();
        showing(job);
        press(activity, "Record");
        // Saving means recording has started, so the unplug below interrupts a live recording.
        until(() -> job.getController().getStatus() == ResearchState.Saving);

        UsbDongleStandIn.unplug(context, usb);
        until(() -> !(page(activity) instanceof StickResearchFragment));
        // Unplugging during a recording moves the job to Finished rather than leaving it in
        // Saving.
        assertEquals(ResearchState.Finished, job.getController().getStatus());
    }

    @Test
    public void findsABleDongleAndRecordsFromItTwice() throws Exception {
        // Cleared here as well, so this test starts with no BleTransport instance whatever order
        // the tests run in.
        forgetBleTransport();
        StandInDongle firmware = new StandInDongle(2, 3);
        // lost where a frame ends: its zeros run on into the next frame
        firmware.lostPacket = 13;
        BleDongleStandIn.found(context, BleDongleStandIn.device("BLE_Dongle", firmware));
        ResearchServiceBinder binder = serviceForBinding(context);
        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the Bluetooth permissions the app stays on the detection page and requests them.
        assertTrue(page(activity) instanceof DongleDetectionFragment);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions are requested in one request, with scan first.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(request.requestedPermissions));
        shadowOf(context).grantPermissions(request.requestedPermissions);
        // Robolectric records the request without answering it, so the test grants the permissions
        // and calls the result callback itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        until(() -> page(activity) instanceof StickResearchFragment && binder.getJob() != null);
        ResearchJob first = binder.getJob();
        showing(first);
        // Waiting for more than 25 replies lets the stream run well past its start before the test
        // checks that the job is still Showing.
        until(() -> firmware.getRepliesSent() > 25);
        assertEquals(ResearchState.Showing, first.getController().getStatus());

        // Pressing Stop while the job is only Showing, not recording, leads to a second job on the
        // same dongle, and the firmware keeps running.
        press(activity, "Stop");
        until(() -> binder.getJob() != null && binder.getJob() != first);
        showing(binder.getJob());
        assertTrue(firmware.isRunning());
        binder.detachJob(binder.getJob());
    }

    /** The app starts with the Bluetooth permissions held and this BLE dongle in range, and records from it. */
    private ResearchJob recordFromBleDongle(StandInDongle firmware) throws InterruptedException {
        forgetBleTransport();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BleDongleStandIn.found(context, BleDongleStandIn.device("BLE_Dongle", firmware));
        binder = serviceForBinding(context);
        activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        // The page and the job appear asynchronously after the BLE device is found, so the wait
        // covers both.
        until(() -> page(activity) instanceof StickResearchFragment && binder.getJob() != null);
        ResearchJob job = binder.getJob();
        showing(job);
        press(activity, "Record");
        // Returns once more than 300 ms have been recorded, so callers act on a job that is
        // recording.
        until(() -> job.getResearch() != null && job.getResearch().getDurationMillis() > 300);
        return job;
    }

    @Test
    public void recordsFromABleDongleLeftRunning() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 3);
        // The firmware is started and left running for a second before the app connects, so the
        // app meets a dongle that is already streaming.
        firmware.startResearch();
        Thread.sleep(1000);
        recordFromBleDongle(firmware);
        press(activity, "Stop");
        until(() -> page(activity) instanceof ResearchResultsFragment);
    }

    @Test
    public void keepsRecordingWhenAnotherBleDongleIsFound() throws Exception {
        ResearchJob job = recordFromBleDongle(new StandInDongle(2, 3));
        Fragment recording = page(activity);
        // A second BLE device found during a recording must neither replace the page nor disturb
        // the job.
        BleDongleStandIn.found(context, BleDongleStandIn.device("Other dongle B", new StandInDongle(2, 2)));
        shadowOf(Looper.getMainLooper()).idle();

        // assertSame requires the same fragment instance, so even a fresh page of the same type
        // would fail.
        assertSame(recording, page(activity));
        assertEquals(ResearchState.Saving, job.getController().getStatus());
        press(activity, "Stop");
        until(() -> page(activity) instanceof ResearchResultsFragment);
        assertEquals(ResearchState.Finished, job.getController().getStatus());
    }

    @Test
    public void asksOnceForThePermissionOfADonglePluggedInBeforeTheStart() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowUsbPermissionDialog.answer(context, false);
        UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), false);
        // The activity starts with the unpermitted device already plugged in.
        Robolectric.setupActivity(MainActivityEcgStick.class);
        shadowOf(Looper.getMainLooper()).idle();

        // A single toast and a single broadcast with the USB_PERMISSION action show that
        // permission was requested once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, shadowOf(context).getBroadcastIntents().stream()
                .filter(intent -> "ru.ixrevia.ecgdongle.USB_PERMISSION".equals(intent.getAction())).count());
    }

    @Test
    public void returnsToTheResultsOfAnUnfinishedResearch() throws Exception {
        ResearchServiceBinder binder = serviceForBinding(context);
        DongleUsbDevice dongle = new DongleUsbDevice(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true));
        // The job is started on the service directly, before any activity exists.
        binder.attachDevice(new ConnectionRequest(new StartScanningConfig(dongle, 1), new ResearchOptions(0)));
        ResearchJob job = binder.getJob();
        showing(job);
        // Posting StartedSaving puts the job into saving, so the research is unfinished when the
        // activity opens.
        job.getController().postEvent(ResearchEvent.StartedSaving);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);

        // An activity opened during an unfinished research goes straight to its results page
        // instead of detection.
        assertTrue(page(activity) instanceof ResearchResultsFragment);
        binder.detachJob(job);
    }
}
