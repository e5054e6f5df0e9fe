/*
 * Shows a fixed waiting-for-dongle text with no buttons. On each resume it registers itself with
 * the shared router as its page host, so the router treats this page as the one in front whenever
 * the user comes back to it.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.App;
import info.PageText;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageHost;

/**
 * The page that waits for a dongle.
 */
public class DongleDetectionFragment extends Fragment implements PageHost {
    public static DongleDetectionFragment newInstance(Page page) {
        return PageText.forPage(new DongleDetectionFragment(), page);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.DongleDetectionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PageText.create(inflater, R.string.page_wait_for_dongle);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.flavorConfig.getRouter().setPageHost(this);
    }
}
