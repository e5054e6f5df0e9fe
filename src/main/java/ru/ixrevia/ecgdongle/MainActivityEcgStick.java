package ru.ixrevia.ecgdongle;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.App;
import permission.PermissionDispatcher;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageFragmentFactory;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.transport.device.IDevice;

/**
 * The app's start and its one activity: shows the page the router picks, each as the fragment
 * PageFragmentFactory gives on its background colour.
 */
public class MainActivityEcgStick extends FragmentActivity {
    private final PageFragmentFactory pages = new PageFragmentFactory();
    private final List<Page> navigationQueue = new ArrayList<>();
    private FrameLayout container;
    private Page shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(R.id.page_container);
        setContentView(container);
        if (App.flavorConfig == null)
            throw new IllegalStateException("the app's FlavorConfig is not set up");
        PageRouter router = App.flavorConfig.getRouter();
        router.setStick(this);
        Page page = Page.fromIntent(getIntent());
        showPage(page != null ? page : router.buildStartPage());
    }

    public void showPage(Page page) {
        FragmentManager fragments = getSupportFragmentManager();
        Fragment current = fragments.findFragmentById(R.id.page_container);
        if (current != null && page.equals(shown) && pages.canReuse(current, page))
            return;
        Fragment fragment = pages.createFragment(page, navigationQueue);
        if (fragment == null)
            return;
        if (page.getRemoveToTag() != null)
            fragments.popBackStackImmediate(page.getRemoveToTag(), page.isRemoveToTagInclusive() ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        navigationQueue.add(page);
        shown = page;
        container.setBackgroundColor(pages.getBackgroundColor(page, this));
        fragments.beginTransaction().replace(R.id.page_container, fragment, page.getTagName()).commitNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDispatcher.onPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Tells the user of a dongle event: 3, no permission to use it; 5, it cannot record while
     * charging.
     */
    public void showStickEvent(int event, IDevice device) {
        switch (event) {
            case 3:
                Toast.makeText(this, R.string.event_no_permission, Toast.LENGTH_LONG).show();
                break;
            case 5:
                Toast.makeText(this, R.string.event_charging, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
