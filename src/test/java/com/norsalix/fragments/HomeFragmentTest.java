/*
 * Launches MainActivity on Home after a reset, sometimes with songs already in the recent database
 * or the play queue, and checks the rows, banners and now-playing bar that Home fills. start() is
 * called inside each test rather than in setup, so that played() and queue changes happen before
 * the activity reads them. A tap is then checked either through startedSongs(), which builds
 * SongByCatActivity from the intent Home fired, or by looking at the fragment that replaced Home
 * and at the action bar title.
 */
package com.norsalix.fragments;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norsalix.model.Song;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.tasks.ApiTaskTest;
import com.norsalix.utils.AppState;
import com.norsalix.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Home: what it shows, its taps and links. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    MainActivity activity;
    View root;

    @Before
    public void reset() throws Exception {
        resetApp();
        setOnline(true);
    }

    /**
     * load is false when Home should never appear, as when offline, so that no wait runs out of
     * time.
     */
    void start(boolean load) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        if (load) waitUntil("home", () -> shown(root.findViewById(R.id.ll_home)));
    }

    void played(int n) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Songs get ids s01 to s0n and titles Played 1 to Played n, added in that order, so the
        // last one added is the newest.
        for (int i = 1; i <= n; i++) db.addRecentSong(new Song("s0" + i, "Played " + i, "a", "b"), true);
        db.close();
    }

    int rows(int id) {
        // Counts adapter items, not visible children, so rows off the screen count too.
        return ((RecyclerView) find(root, id)).getAdapter().getItemCount();
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Opens the song screen the app started; its first song once count songs are in. */
    String startedSongs(String name, int count) {
        // Takes the next intent the activity started, so each call uses up one started screen, in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(name, intent.getStringExtra("name"));
        View screen = Robolectric.buildActivity(SongByCatActivity.class, intent).setup().get().getWindow().getDecorView();
        RecyclerView list = find(screen, R.id.rv_song_by_cat);
        // Waits on the adapter count because the songs arrive after the screen is built.
        waitUntil(name, () -> list.getAdapter().getItemCount() == count);
        return shownTexts(list).get(0);
    }

    @Test
    public void showsCatalogueOnceAndReadiesFirstTrendingSong() {
        // Two played songs are not enough for Home's recent row, which the test expects to stay
        // hidden.
        played(2);
        start(true);
        assertEquals(3, ((ViewPager) find(root, R.id.viewPager_home)).getAdapter().getCount());
        assertEquals(8, rows(R.id.rv_home_songs));
        assertEquals(6, rows(R.id.rv_home_artist));
        assertEquals(6, rows(R.id.rv_home_albums));
        assertFalse(shown(find(root, R.id.ll_recent)));
        assertTrue(shownTexts(find(root, R.id.ll_home)).containsAll(List.of("Deep House Sketches", "Ferry at Midnight",
                "The Copper Lanterns", "Lantern Weather")));
        // With the queue empty at launch, Home puts the first trending song in the now-playing
        // bar.
        assertEquals("Ferry at Midnight", ((TextView) find(root, R.id.np_title)).getText().toString());
    }

    @Test
    public void recentRowFromThreeSongsAndItsAllSelectsRecentTab() {
        played(3);
        AppState.queue.add(new Song("s09", "Copper Rain", "The Copper Lanterns", "Lantern Weather"));
        start(true);
        // The queue still holds a single song after launch.
        assertEquals(1, AppState.queue.size());
        assertTrue(shown(find(root, R.id.ll_recent)));
        // Three songs make the row show, newest first, with each row giving its title and then its
        // artist.
        assertEquals(List.of("Played 3", "a", "Played 2", "a", "Played 1", "a"), shownTexts(find(root, R.id.rv_home_recent)));
        find(root, R.id.tv_home_recent_all).performClick();
        idle();
        // The recent screen goes into fragment_dash, not into the fragment container that the All
        // links below use.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_dash) instanceof RecentSongsFragment);
        assertEquals("Recently played", title());
    }

    @Test
    public void offlineOrServerFailureShowsItsMessageAndRetryLoadsOnceOnline() throws Exception {
        setOnline(false);
        start(false);
        assertFalse(shown(find(root, R.id.ll_home)));
        // Offline, Home stays hidden and fl_empty shows the message and its Retry button.
        assertEquals(List.of("No internet connection", "Retry"), shownTexts(find(root, R.id.fl_empty)));
        find(root, R.id.btn_empty_try).performClick();
        idle();
        // Retry while still offline leaves the empty view in place.
        assertTrue(shown(find(root, R.id.fl_empty)));
        setOnline(true);
        ApiTaskTest.reroute(null); // the server fails
        try {
            find(root, R.id.btn_empty_try).performClick();
            waitUntil("the server error", () -> shownTexts(root.findViewById(R.id.fl_empty))
                    .equals(List.of("Server error, please try again", "Retry")));
        } finally {
            // Restoring in finally stops the failing replies from reaching later steps or tests if
            // the wait times out.
            ApiTaskTest.restore();
        }
        assertFalse(shown(find(root, R.id.ll_home)));
        find(root, R.id.btn_empty_try).performClick();
        waitUntil("home", () -> shown(root.findViewById(R.id.ll_home)));
        assertFalse(shown(find(root, R.id.fl_empty)));
        // Once loaded, Home replaces the empty view and shows its 8 songs.
        assertEquals(8, rows(R.id.rv_home_songs));
    }

    @Test
    public void albumBannerAndAllLinksOpenTheirScreens() {
        start(true);
        // Album row 2 is Lantern Weather; its screen lists 4 songs, with Copper Rain first.
        tapRow(find(root, R.id.rv_home_albums), 2);
        assertEquals("Copper Rain", startedSongs("Lantern Weather", 4));
        ViewGroup pager = find(root, R.id.viewPager_home);
        // The pager's children are only the pages it has built, so the banner is found by its
        // shown name, not by its position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.tv_banner_name)).getText().equals("Paper Comets Live")) page.performClick();
        }
        assertEquals("Paper Comet", startedSongs("Paper Comets Live", 4));
        // Each entry holds a link's id, the fragment that should replace Home in R.id.fragment,
        // and the action bar title it should set.
        Object[][] links = {{R.id.tv_home_artist_all, ArtistsFragment.class, "Artists"},
                {R.id.tv_home_albums_all, AlbumsFragment.class, "Albums"},
                {R.id.tv_home_songs_all, SongByCategoryFragment.class, "All songs"}};
        for (Object[] link : links) {
            find(root, (Integer) link[0]).performClick();
            idle();
            assertEquals(link[1], activity.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());
            assertEquals(link[2], title());
            // Back must return to Home before the next link is tapped, since each link sits on
            // Home.
            activity.onBackPressed();
            idle();
            assertEquals("Home", title());
        }
    }
}
