/*
 * Shows the results page with a single new-research button; pressing it asks the shared router to
 * navigate onward from this page.
 */
package results;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.App;
import info.PageText;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageHost;

/**
 * The page of a research's results.
 */
public class ResearchResultsFragment extends Fragment implements PageHost {
    public static ResearchResultsFragment newInstance(Page page, List navigationQueue) {
        return PageText.forPage(new ResearchResultsFragment(), page);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.ResearchResultsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PageText.withButtons(inflater, R.string.page_results, new int[]{R.string.button_new_research},
                v -> App.flavorConfig.getRouter().navigate(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume makes this fragment the router's page host again whenever it
        // comes back to the front.
        App.flavorConfig.getRouter().setPageHost(this);
    }
}
