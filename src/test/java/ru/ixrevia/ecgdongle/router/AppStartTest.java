package ru.ixrevia.ecgdongle.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import client.ConnectionRequest;
import driver.ResearchEvent;
import info.InfoFragment;
import link.ResearchOptions;
import results.ResearchResultsFragment;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.StickResearchFragment;
import ru.ixrevia.ecgdongle.model.ResearchJob;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.service.ResearchServiceBinder;
import standin.StandInDongle;
import standin.UsbDongleStandIn;
import state.ResearchState;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static Fragment page(MainActivityEcgStick activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    static void showing(ResearchJob job) throws InterruptedException {
        for (int i = 0; i < 300 && job.getController().getStatus() != ResearchState.Showing; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ResearchState.Showing, job.getController().getStatus());
    }

    static ResearchServiceBinder serviceForBinding(Application context) {
        ResearchServiceBinder binder = (ResearchServiceBinder) Robolectric.buildService(DongleResearchService.class).create().get().onBind(new Intent());
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, DongleResearchService.class), binder);
        return binder;
    }

    @Test
    public void waitsForADongle() {
        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        assertTrue(page(activity) instanceof DongleDetectionFragment);
        assertEquals(context.getColor(R.color.page_background_wait), ((ColorDrawable) activity.findViewById(R.id.page_container).getBackground()).getColor());

        activity.showStickEvent(5, null);
        assertEquals("Unplug the charger to record from the dongle", ShadowToast.getTextOfLatestToast());
        activity.showPage(Page.infoPage());
        assertTrue(page(activity) instanceof InfoFragment);
    }

    @Test
    public void recordsFromAnAttachedDongle() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        UsbDongleStandIn.plugIn(context, 2, firmware, true);
        ResearchServiceBinder binder = serviceForBinding(context);

        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page(activity) instanceof StickResearchFragment);
        assertEquals(context.getColor(R.color.page_background), ((ColorDrawable) activity.findViewById(R.id.page_container).getBackground()).getColor());
        ResearchJob job = binder.getJob();
        showing(job);
        assertTrue(firmware.isRunning());
        binder.detachJob(job);
    }

    @Test
    public void returnsToTheResultsOfAnUnfinishedResearch() throws Exception {
        ResearchServiceBinder binder = serviceForBinding(context);
        DongleUsbDevice dongle = new DongleUsbDevice(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true));
        binder.attachDevice(new ConnectionRequest(new StartScanningConfig(dongle, 1), new ResearchOptions(0)));
        ResearchJob job = binder.getJob();
        showing(job);
        job.getController().postEvent(ResearchEvent.StartedSaving);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);

        assertTrue(page(activity) instanceof ResearchResultsFragment);
        binder.detachJob(job);
    }
}
