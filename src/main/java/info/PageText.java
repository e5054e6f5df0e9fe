package info;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.ixrevia.ecgdongle.router.Page;

/**
 * The view of a page that shows one text, and the page a page's fragment is made for.
 */
public final class PageText {
    private PageText() {
    }

    /**
     * The fragment, with the page in its arguments.
     */
    public static <T extends Fragment> T forPage(T fragment, Page page) {
        Bundle args = new Bundle();
        args.putParcelable("ecg.page", page);
        fragment.setArguments(args);
        return fragment;
    }

    public static View create(LayoutInflater inflater, int text) {
        TextView view = new TextView(inflater.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF202020);
        view.setTextSize(20);
        return view;
    }
}
