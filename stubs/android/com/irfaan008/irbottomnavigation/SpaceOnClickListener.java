// Stand-in for outside code that can't be had here (a bottom navigation library), written
// from the app's calls: DashboardFragment implements this listener.
package com.irfaan008.irbottomnavigation;

/**
 * Listener of a SpaceNavigationView.
 */
public interface SpaceOnClickListener {
    /** An item other than the selected one was tapped (or selected by selectTab). */
    void onItemClick(int itemIndex, String itemName);

    /** The centre button was tapped. */
    void onCentreButtonClick();

    /** The selected item was tapped again. */
    void onItemReselected(int itemIndex, String itemName);
}
