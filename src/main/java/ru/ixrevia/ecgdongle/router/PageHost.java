/*
 * Reports which kind of fragment hosts pages, for PageRouter's navigation checks.
 */
package ru.ixrevia.ecgdongle.router;

public interface PageHost {

    FragmentType getFragmentType();

    enum FragmentType {
        StickResearchFragment,
        DongleDetectionFragment,
        ResearchResultsFragment,
        Unknown
    }
}
