/*
 * Tells the router which fragment shows a page, whether the current fragment can be reused, and
 * its background colour.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Turns pages into the fragments that show them.
 */
public interface PageResolver {
    boolean canReuse(Fragment currentFragment, Page page);

    Fragment createFragment(Page page, List navigationQueue);

    int getBackgroundColor(Page page, Context context);

    boolean isTerminal(Page lastPage);
}
