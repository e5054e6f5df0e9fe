package dongle.research;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dongle.DongleHandle;
import driver.ResearchEvent;
import preferences.SettingsStorage;
import protocol.DongleProtocol;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import standin.StandInDongle;
import standin.UsbDongleStandIn;
import state.ResearchState;

@RunWith(RobolectricTestRunner.class)
public class ResearchControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ResearchController controller() {
        DongleUsbDevice device = new DongleUsbDevice(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true));
        // The packet callback ignores everything, and controller() asserts the first move to
        // Showing succeeds so each test starts from Showing.
        ResearchController controller = new ResearchController(packet -> { }, null, new DongleHandle(new DongleProtocol(context, device, null)));
        assertTrue(controller.setStatus(ResearchState.Showing));
        return controller;
    }

    private static ResearchState after(ResearchController controller, ResearchEvent event) {
        controller.postEvent(event);
        // Without idling the main looper the posted event would still be pending, and getStatus
        // would report the earlier state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.getStatus();
    }

    @Test
    public void storesASavedResearchAndShowsAgain() {
        ResearchController controller = controller();
        assertFalse("the same state again", controller.setStatus(ResearchState.Showing));
        assertEquals(ResearchState.Saving, after(controller, ResearchEvent.StartedSaving));
        assertEquals(ResearchState.Showing, after(controller, ResearchEvent.ResearchStored));
        // ResearchStored while already Showing leaves the state unchanged.
        assertEquals("stored while showing", ResearchState.Showing, after(controller, ResearchEvent.ResearchStored));
    }

    @Test
    public void finishesAndRefusesToTerminateThen() {
        ResearchController controller = controller();
        // finish moves to Finishing at once, with no looper pass needed, and marks the finish as
        // requested.
        controller.finish(true);
        assertEquals(ResearchState.Finishing, controller.getStatus());
        assertTrue(controller.isFinishRequested());
        // While finishing, a move to Terminating is refused.
        assertFalse(controller.setStatus(ResearchState.Terminating));
        assertEquals(ResearchState.Finished, after(controller, ResearchEvent.ResearchStored));
        assertFalse(controller.setStatus(ResearchState.Finishing));
        // Finished accepts no other state, whether set directly or reached through an event.
        assertEquals(ResearchState.Finished, after(controller, ResearchEvent.DongleStoppedScanning));
    }

    @Test
    public void terminatesAtOnceAndKeepsTerminated() {
        ResearchController controller = controller();
        // ChargerPluggedIn ends a showing research at once, and Terminated then ignores later
        // events and refuses Finishing.
        assertEquals(ResearchState.Terminated, after(controller, ResearchEvent.ChargerPluggedIn));
        assertEquals(ResearchState.Terminated, after(controller, ResearchEvent.ResearchStored));
        assertFalse(controller.setStatus(ResearchState.Finishing));
    }

    @Test
    public void abandonedWhileShowingKeepsRunningOnlyWithKeepAlive() {
        ResearchController controller = controller();
        // Without keepAlive, stopping the research fragment while Showing terminates.
        assertEquals(ResearchState.Terminated, after(controller, ResearchEvent.ResearchFragmentStopped));

        controller = controller();
        // The setting is written after the second controller is built and committed before the
        // event is posted, so it is read when the event is handled. With it, an abandoned service
        // keeps Showing.
        SettingsStorage.get(context).edit().putBoolean("settings.keepAlive", true).commit();
        assertEquals(ResearchState.Showing, after(controller, ResearchEvent.ResearchServiceAbandoned));
        assertEquals(ResearchState.Saving, after(controller, ResearchEvent.StartedSaving));
        // Even with keepAlive, stopping the fragment while Saving terminates.
        assertEquals(ResearchState.Terminated, after(controller, ResearchEvent.ResearchFragmentStopped));
    }
}
