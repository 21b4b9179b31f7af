/*
 * Robolectric tests for MainActivity. Each test starts from a reset app that is reported online
 * and builds the activity through setup. The tests then check which fragment sits in each of the
 * two containers and what the action bar title shows. The dashboard fills the outer container, and
 * the bar items swap the fragment in the inner one.
 */
package com.norsalix.player;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;

import com.norsalix.fragments.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The start screen and its bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    View root;

    @Before
    public void start() throws Exception {
        // These calls run before the activity is built, so the activity's creation sees the state
        // they leave.
        resetApp();
        setOnline(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
    }

    /**
     * Returns the fragment held by the given container id, or null if there is none, so the
     * instanceof checks below fail rather than throw.
     */
    Object in(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void opensDashboardWithBarAndHomeTitle() {
        assertTrue(in(R.id.fragment) instanceof DashboardFragment);
        assertTrue(in(R.id.fragment_dash) instanceof HomeFragment);
        View bar = find(root, R.id.space);
        assertEquals(Arrays.asList("Home", "Recent", "+", "Categories", "Latest"), shownTexts(bar));
        assertTrue(shown(bar.findViewWithTag("nav_centre")));
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void eachBarItemSwapsInItsScreenWithItsTitle() {
        // Each row is {bar item index, expected inner fragment, expected title}. Home comes last,
        // so the loop also checks going back to the first tab; the recent tab's title differs from
        // its bar label.
        Object[][] tabs = {{1, RecentSongsFragment.class, "Recently played"}, {2, CategoriesFragment.class, "Categories"},
                {3, LatestFragment.class, "Latest"}, {0, HomeFragment.class, "Home"}};
        for (Object[] tab : tabs) {
            root.findViewWithTag("nav_item_" + tab[0]).performClick();
            // Fragment changes from a click are committed asynchronously, so the queued work is
            // run before the container is read.
            idle();
            assertEquals(tab[1], in(R.id.fragment_dash).getClass());
            assertEquals(tab[2], activity.getSupportActionBar().getTitle());
        }
        // After the last row switches back to Home, waits for the home layout to be visible, not
        // only for its fragment to be attached.
        waitUntil("home again", () -> shown(root.findViewById(R.id.ll_home)));
    }
}
