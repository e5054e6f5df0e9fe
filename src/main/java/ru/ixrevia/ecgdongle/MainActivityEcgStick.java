/*
 * Hosts every page in one FrameLayout and swaps fragments when the shared router or an incoming
 * intent asks. onCreate needs App.flavorConfig, hands this activity to the router, starts the BLE
 * permission request, then shows either the intent's page or the router's start page. showPage
 * skips a page that is already shown when its fragment can be reused. Otherwise it can pop the
 * back stack to a tag, records the page, and replaces the fragment at once. Dongle attach or
 * detach, and any answer to a dongle permission request, make the router navigate from the page in
 * front.
 */
package ru.ixrevia.ecgdongle;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.App;
import ecg.bluetooth.BleTransportProvider;
import permission.PermissionDispatcher;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageFragmentFactory;
import ru.ixrevia.ecgdongle.router.PageHost;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.transport.device.IDevice;

/**
 * The app's start and its one activity: shows the page the router picks, each as the fragment
 * PageFragmentFactory gives on its background colour.
 */
public class MainActivityEcgStick extends FragmentActivity {
    private final PageFragmentFactory pages = new PageFragmentFactory();
    /**
     * Every page shown is appended here and the list is handed to the factory with each new
     * fragment; nothing removes entries.
     */
    private final List<Page> navigationQueue = new ArrayList<>();
    private FrameLayout container;
    /**
     * The last page shown, compared by equals so the same page is not shown twice.
     */
    private Page shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(R.id.page_container);
        setContentView(container);
        // Checked before the router is used, because this activity and every page reach the router
        // through App.flavorConfig.
        if (App.flavorConfig == null)
            throw new IllegalStateException("the app's FlavorConfig is not set up");
        PageRouter router = App.flavorConfig.getRouter();
        router.setStick(this);
        // Permissions already held run their entries at once, before the first page is shown.
        PermissionDispatcher.startRequest(this, new BleTransportProvider().getPermissions(), 0);
        Page page = Page.fromIntent(getIntent());
        showPage(page != null ? page : router.buildStartPage());
    }

    public void showPage(Page page) {
        FragmentManager fragments = getSupportFragmentManager();
        Fragment current = fragments.findFragmentById(R.id.page_container);
        // The page is skipped only when all three hold: a fragment is in place, the page equals
        // the last one shown, and the factory agrees that fragment fits it.
        if (current != null && page.equals(shown) && pages.canReuse(current, page))
            return;
        Fragment fragment = pages.createFragment(page, navigationQueue);
        // When the factory gives no fragment, nothing changes: shown, the queue and the back stack
        // stay as they were.
        if (fragment == null)
            return;
        if (page.getRemoveToTag() != null)
            fragments.popBackStackImmediate(page.getRemoveToTag(), page.isRemoveToTagInclusive() ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        navigationQueue.add(page);
        shown = page;
        container.setBackgroundColor(pages.getBackgroundColor(page, this));
        // commitNow applies the replace at once, so findFragmentById sees the new page as soon as
        // this returns.
        fragments.beginTransaction().replace(R.id.page_container, fragment, page.getTagName()).commitNow();
    }

    /**
     * Android hands on a dongle plugged in or out, and pages asked for, while the app runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Page page = Page.fromIntent(intent);
        if (page != null) {
            showPage(page);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
                || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // With no page in the intent, a dongle plugged in or out makes the router decide the
            // next page from the one in front.
            navigateFromShownPage();
        }
    }

    /**
     * Has the router go where the page shown leads.
     */
    private void navigateFromShownPage() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.page_container);
        // A fragment that is not a PageHost, or no fragment at all, is passed as null.
        App.flavorConfig.getRouter().navigate(current instanceof PageHost ? (PageHost) current : null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDispatcher.onPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Tells the user of a dongle event: 3, no permission to use it (which is then asked for); 5, it
     * cannot record while charging.
     */
    public void showStickEvent(int event, IDevice device) {
        switch (event) {
            case 3:
                Toast.makeText(this, R.string.event_no_permission, Toast.LENGTH_LONG).show();
                // Whatever the user answers, the router then navigates again from the page shown
                // at that moment.
                device.requestPermission(this, granted -> navigateFromShownPage());
                break;
            case 5:
                Toast.makeText(this, R.string.event_charging, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
