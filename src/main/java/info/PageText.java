package info;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The view of a page that shows one text.
 */
public final class PageText {
    private PageText() {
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
