// Stand-in for outside code that can't be had here (a bottom navigation library), written
// from the app's calls: DashboardFragment adds items as new SpaceItem(name, iconRes).
package com.irfaan008.irbottomnavigation;

/**
 * One item of a SpaceNavigationView: a name and an icon resource.
 */
public class SpaceItem {
    final String name;
    final int icon;

    public SpaceItem(String name, int iconRes) {
        this.name = name;
        this.icon = iconRes;
    }
}
