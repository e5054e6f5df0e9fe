/*
 * Decides which page MainActivityEcgStick shows, holding the activity and the current page host
 * only through weak references; each show does nothing before setStick or once the activity has
 * been collected. buildStartPage prefers an unfinished research from DongleResearchService, then a
 * usable stick outside manual mode, then the wait page. navigate and checkDeviceAndNavigate look
 * up the current device and route to a scan or to the wait page. Neither replaces a results screen
 * unless the caller is itself the results fragment.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import java.lang.ref.WeakReference;

import app.App;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.transport.device.IDevice;

public class PageRouter {

    WeakReference<PageHost> pageHostRef;
    WeakReference<MainActivityEcgStick> stickRef;
    protected final Context appContext;

    public PageRouter(Context context) {
        // The application context is kept and used for the attachment and permission checks on the
        // device.
        appContext = context.getApplicationContext();
    }

    public void onStickEvent(int event, IDevice device) {
        MainActivityEcgStick mainActivity = getStick();
        if (mainActivity != null) {
            mainActivity.showStickEvent(event, device);
        }
    }

    public PageHost getPageHost() {
        return pageHostRef == null? null: pageHostRef.get();
    }

    MainActivityEcgStick getStick() {
        return stickRef == null? null: stickRef.get();
    }

    public Page buildStartPage() {
        Research research = DongleResearchService.getResearch();
        // A research is resumed only if it is unfinished and a scanning config is also available;
        // otherwise the device checks below decide.
        if (research != null && !research.isCompleted()) {
            StartScanningConfig scanningConfig = DongleResearchService.getScanningConfig();
            if (scanningConfig != null) {
                return Page.forResearch(research, scanningConfig);
            }
        }

        FlavorConfig flavorConfig = App.flavorConfig;
        IDevice stick = flavorConfig.getDeviceManager().findDevice(null, true);
        // All five conditions must hold, so in manual mode the start page is never a scan page.
        if (stick != null && stick.isReady() && !flavorConfig.isManualMode() && stick.isAttached(appContext) && stick.hasPermission(appContext)) {
            return new Page(new StartScanningConfig(stick, flavorConfig.getScanMode()));
        }

        return Page.waitForUsbStick();
    }

    protected void goToDefaultPage(PageHost.FragmentType type) {
        PageHost pageHost = getPageHost();
        // A results screen stays in place unless the request itself comes from the results
        // fragment; the same rule guards goToStartPage.
        if (pageHost != null && pageHost.getFragmentType() == PageHost.FragmentType.ResearchResultsFragment
                && type != PageHost.FragmentType.ResearchResultsFragment) {
            return;
        }
        showPage(Page.waitForUsbStick());
    }

    public void goToPageFor(PageHost host) {
        goToDefaultPage(host == null ? PageHost.FragmentType.Unknown : host.getFragmentType());
    }

    public void setPageHost(PageHost pagerFragment) {
        this.pageHostRef = new WeakReference<>(pagerFragment);
    }

    protected void goToStartPage(IDevice stick, PageHost.FragmentType type) {
        FlavorConfig flavorConfig = App.flavorConfig;
        // In manual mode, a request with no known host does not start scanning.
        if (flavorConfig.isManualMode() && type == PageHost.FragmentType.Unknown) {
            return;
        }
        PageHost pageHost = getPageHost();
        if (pageHost != null && pageHost.getFragmentType() == PageHost.FragmentType.ResearchResultsFragment
                && type != PageHost.FragmentType.ResearchResultsFragment) {
            return;
        }
        showStartScanning(new StartScanningConfig(stick, flavorConfig.getScanMode()), type);
    }

    public void showResearch(Research research, StartScanningConfig scanningConfig) {
        Page page = Page.forResearch(research, scanningConfig);
        page.withFlag(16);
        showPage(page);
    }

    public void setStick(MainActivityEcgStick mainActivity) {
        stickRef = new WeakReference<>(mainActivity);
    }

    public void showPage(Page page) {
        MainActivityEcgStick stick = getStick();
        if (stick != null) {
            stick.showPage(page);
        }
    }

    public void showStartScanning(StartScanningConfig scanningConfig, PageHost.FragmentType from) {
        // A device restricted while charging, with the battery charging, gets the wait page and
        // stick event 5 instead of a scan page.
        if (scanningConfig.device.isChargingRestricted() && BatteryChargingManager.getInstance().isCharging()) {
            MainActivityEcgStick stick = getStick();
            if (stick != null) {
                stick.showPage(Page.waitForUsbStick());
                stick.showStickEvent(5, null);
            }
            return;
        }
        Page startPage = new Page(scanningConfig);
        // Coming from results, the new scan page asks for pages back to and including
        // STICK_RESEARCH to be removed.
        if (from == PageHost.FragmentType.ResearchResultsFragment) {
            startPage.withRemoveToTag(Page.tagName(19)).setRemoveToTagInclusive(true);
        }
        showPage(startPage);
    }

    protected void checkDeviceAndNavigate(PageHost.FragmentType from) {
        MainActivityEcgStick stick = getStick();
        // Does nothing without the activity. An attached device lacking permission goes to the
        // wait page and raises stick event 3, and no attached device means the wait page alone.
        if (stick != null) {
            IDevice currentDevice = App.flavorConfig.getDeviceManager().findDevice(null, true);
            if(currentDevice != null && currentDevice.isAttached(appContext)) {
                if (currentDevice.hasPermission(appContext)) {
                    goToStartPage(currentDevice, from);
                } else {
                    goToDefaultPage(from);
                    stick.showStickEvent(3, currentDevice);
                }
            } else {
                goToDefaultPage(from);
            }
        }
    }

    public void navigate(PageHost pagerFragment) {
        PageHost.FragmentType type = pagerFragment == null?
                PageHost.FragmentType.Unknown:
                pagerFragment.getFragmentType();
        FlavorConfig flavorConfig = App.flavorConfig;
        if (flavorConfig.isManualMode()) {
            // The switch lists every FragmentType value, so each type reaches
            // checkDeviceAndNavigate in both modes; manual mode is handled further inside
            // goToStartPage.
            switch (type) {
                case DongleDetectionFragment:
                case StickResearchFragment:
                case ResearchResultsFragment:
                case Unknown:
                    checkDeviceAndNavigate(type);
                    break;
                default:
                    break;
            }
        } else {
            checkDeviceAndNavigate(type);
        }
    }
}
