/*
 * Shows the info page. The view is a single centred text that PageText.create builds from the
 * page_info string; it is not added to the container.
 */
package info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.ixrevia.ecgdongle.R;

public class InfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PageText.create(inflater, R.string.page_info);
    }
}
