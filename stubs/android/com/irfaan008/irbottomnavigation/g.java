// Stand-in for outside code that can't be had here (a bottom navigation library), written
// from the app's calls: DashboardFragment implements this listener.
package com.irfaan008.irbottomnavigation;

/**
 * Listener of a SpaceNavigationView.
 */
public interface g {
    /** An item other than the selected one was tapped (or selected by selectTab). */
    void a(int itemIndex, String itemName);

    /** The centre button was tapped. */
    void a();

    /** The selected item was tapped again. */
    void b(int itemIndex, String itemName);
}
