/*
 * Resolves pages for the navigation layer: it maps page ids to new fragment instances, picks a
 * background color per id, and decides reuse only from the page's reusable setting.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import androidx.fragment.app.Fragment;

import info.InfoFragment;
import info.InstructionsFragment;
import info.NoDongleHelpFragment;

import results.ResearchResultsFragment;

import java.util.List;

import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.StickResearchFragment;

public class PageFragmentFactory implements PageResolver {

    @Override
    public boolean canReuse(Fragment currentFragment, Page page) {
        return page.isReusable();
    }

    @Override
    public Fragment createFragment(Page page, List navigationQueue) {
        // Ids 21 and 22 have names in Page.tagName but no fragment here, so they return null like
        // any unknown id.
        switch(page.pageId) {
        case 18:
            return DongleDetectionFragment.newInstance(page);
        case 20:
            return ResearchResultsFragment.newInstance(page, navigationQueue);
        case 19:
            return StickResearchFragment.newInstance(page, navigationQueue);
        case 25:
            return new InfoFragment();
        case 24:
            return new NoDongleHelpFragment();
        case 23:
            return new InstructionsFragment();
        default:
            return null;
        }
    }

    @Override
    public int getBackgroundColor(Page finalPage, Context context) {
        // Ids 19 to 22 and 24 share one color resource and 18 and 23 share another; any other id
        // gets the opaque light grey 0xFFF5F5F5.
        switch(finalPage.pageId) {
        case 19:
        case 20:
        case 21:
        case 22:
        case 24:
            return context.getResources().getColor(2131099693);
        case 18:
        case 23:
            return context.getResources().getColor(2131100202);
        default:
            return 0xFFF5F5F5;
        }
    }

    @Override
    public boolean isTerminal(Page lastPage) {
        return false;
    }
}
