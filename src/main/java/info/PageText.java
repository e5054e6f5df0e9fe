/*
 * Builds the plain views of text pages in code, with no layout file. The result is a centred text,
 * optionally above a column of buttons. forPage also stores a page in a fragment's arguments, so
 * the fragment knows what it shows.
 */
package info;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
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
        // Anyone reading the arguments must use the key "ecg.page" to get the page back.
        args.putParcelable("ecg.page", page);
        fragment.setArguments(args);
        return fragment;
    }

    public static View create(LayoutInflater inflater, int text) {
        TextView view = new TextView(inflater.getContext());
        // text is a string resource id. Size 20 is in sp, the unit that setTextSize(float) uses.
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF202020);
        view.setTextSize(20);
        return view;
    }

    /**
     * The page's text above its buttons, each a plain Button with its word.
     */
    public static View withButtons(LayoutInflater inflater, int text, int[] words, View.OnClickListener... actions) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.addView(create(inflater, text));
        // words drives the loop, so actions needs at least words.length entries, paired by index.
        // Any extra actions are ignored.
        for (int i = 0; i < words.length; i++) {
            Button button = new Button(inflater.getContext());
            button.setText(words[i]);
            button.setOnClickListener(actions[i]);
            page.addView(button);
        }
        return page;
    }
}
