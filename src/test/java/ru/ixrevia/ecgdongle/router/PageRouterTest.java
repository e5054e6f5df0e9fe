/*
 * Exercises PageRouter and Page directly: the router from App.flavorConfig drives a newly set-up
 * main activity, and each check reads the fragment in page_container after idling the main looper.
 * The tests cover which page wins while results are showing, how a connected charger keeps a
 * dongle off the research page, and how a Page survives Intent, Parcel and JSON round trips.
 */
package ru.ixrevia.ecgdongle.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.App;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import results.ResearchResultsFragment;
import standin.StandInDongle;
import standin.UsbDongleStandIn;

@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity, created
     * before the test body runs.
     */
    private final MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
    private final PageRouter router = App.flavorConfig.getRouter();

    private Fragment page() {
        // Idling first applies any fragment transactions the router queued, before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
    }

    @Test
    public void keepsTheResultsPageAgainstOtherFragments() {
        DongleUsbDevice dongle = new DongleUsbDevice(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true));
        router.showResearch(new ResearchEcgDongle(5), new StartScanningConfig(dongle, 1));
        assertTrue(page() instanceof ResearchResultsFragment);

        // A request for the research page is ignored while results are shown. Only a request
        // naming the results page itself moves on, here to the detection page.
        router.goToPageFor(() -> PageHost.FragmentType.StickResearchFragment);
        assertTrue(page() instanceof ResearchResultsFragment);
        router.goToPageFor(() -> PageHost.FragmentType.ResearchResultsFragment);
        assertTrue(page() instanceof DongleDetectionFragment);
    }

    @Test
    public void waitsWhileChargingARestrictedDongle() {
        DongleUsbDevice dongle = new DongleUsbDevice(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true));
        // The charger broadcast is processed before the router is asked, so the start-scanning
        // request meets a connected charger.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        router.showStartScanning(new StartScanningConfig(dongle, 1), PageHost.FragmentType.Unknown);

        assertTrue(page() instanceof DongleDetectionFragment);
        assertEquals("Unplug the charger to record from the dongle", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carriesPagesInIntentsParcelsAndJson() throws Exception {
        DongleUsbDevice dongle = new DongleUsbDevice(UsbDongleStandIn.plugIn(context, 2, new StandInDongle(2, 2), true));
        Page scanning = new Page(new StartScanningConfig(dongle, 7)).withRemoveToTag("x").setRemoveToTagInclusive(true);
        // The intent built from a page must match that same page.
        assertTrue(scanning.matches(scanning.toIntent(context)));

        Parcel parcel = Parcel.obtain();
        scanning.writeToParcel(parcel, 0);
        // The parcel has to be rewound before the data written to it can be read back.
        parcel.setDataPosition(0);
        Page read = Page.CREATOR.createFromParcel(parcel);
        assertEquals(scanning, read);
        assertEquals("x", read.getRemoveToTag());
        // A page holding a StartScanningConfig has no JSON form, while the wait page below
        // round-trips through JSON with its argument and stays reusable.
        assertNull(scanning.toJson());

        Page wait = Page.waitForUsbStick().withArg(3);
        Page back = new Page(new JSONObject(wait.toJson().toString()));
        assertEquals(wait, back);
        assertTrue(back.isReusable());
        // An intent that carries no page yields null rather than a default page.
        assertNull(Page.fromIntent(new Intent()));
        assertEquals("STICK_RESEARCH", scanning.getTagName());
        // Numbered tags are the PAGE_TAG prefix followed by the number.
        assertEquals("PAGE_TAG26", Page.tagName(26));
    }
}
