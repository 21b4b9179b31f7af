/*
 * Drives MainActivity from launch through the bottom-bar tabs and Home's links, then checks each
 * catalogue list by counting adapter rows while pages load, a filter is typed or a search is
 * submitted. Every test starts from a reset app that is online with Home shown. The shared root
 * view is where list() looks for lists, so a test that moves to another screen points root at that
 * screen first. ApiTaskTest.reroute changes the replies for one test, and end() calls restore so
 * the next test gets the usual catalogue again.
 */
package com.norsalix.fragments;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.model.Artist2;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.tasks.ApiTaskTest;
import com.norsalix.utils.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Categories, Latest, all songs, server playlists and their error rules, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesAndSongListsTest {
    MainActivity activity;
    /**
     * The window's decor view at first; allSongsPagePlayAndSearch later replaces it with the
     * search fragment's view so that list() finds that screen's list.
     */
    View root;

    @Before
    public void start() throws Exception {
        resetApp();
        setOnline(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Waiting for ll_home means Home's first load has arrived before a test taps anything.
        waitUntil("home", () -> shown(root.findViewById(R.id.ll_home)));
    }

    @After
    public void end() {
        // Runs even after a failed assertion, so a reroute left in place never reaches the next
        // test.
        ApiTaskTest.restore();
    }

    /** Waits for count rows (a loading footer counts). */
    RecyclerView list(int id, int count) {
        // idle() runs first so a screen that was just swapped in is in place before find() looks
        // it up; the wait then polls until the adapter exists and holds exactly count items, e.g.
        // 7 for six categories and the footer.
        idle();
        RecyclerView list = find(root, id);
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    void search(String text, boolean submit) {
        // With submit false the shown list is filtered in place; with true the query is sent and
        // the search screen opens, as allSongsPagePlayAndSearch relies on.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, submit);
        idle();
    }

    void tab(int index) {
        // Bottom-bar items are found by their nav_item_ tag: in these tests index 2 is the
        // categories tab and 3 the Latest tab.
        root.findViewWithTag("nav_item_" + index).performClick();
    }

    void shows(String text) {
        waitUntil(text, () -> shownTexts(root).contains(text));
    }

    @Test
    public void categoriesPageFilterAndOpen() {
        tab(2);
        RecyclerView grid = list(R.id.rv_cat, 7); // six and the loading footer
        assertEquals("Chill", shownTexts(grid).get(0));
        // Page 2 is asked for while offline and again once online: six categories, two more and
        // the footer make 9.
        scrollToEndOfflineThenOnline(grid);
        list(R.id.rv_cat, 9);
        scrollToEnd(grid); // an empty page: the footer goes
        // The same 8 categories without the footer.
        list(R.id.rv_cat, 8);
        search("night", false);
        // With the footer gone, the one match is the only row.
        list(R.id.rv_cat, 1);
        tapRow(grid, 0);
        // The tap starts SongByCatActivity with the category's type, id and name as string extras.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(".SongByCatActivity Categories c2 Late Night", open.getComponent().getShortClassName() + " "
                + open.getStringExtra("type") + " " + open.getStringExtra("id") + " " + open.getStringExtra("name"));
    }

    @Test
    public void latestFilterPlayAndPages() {
        tab(3);
        RecyclerView rows = list(R.id.rv_latest, 6);
        assertEquals("Deep Blue Loop", shownTexts(rows).get(2)); // newest first
        search("meridian", false); // 2 rows on page 1 leave room: page 2 loads, filtered
        // The filtered list reaches 4 rows only after page 2 has been fetched.
        list(R.id.rv_latest, 4);
        tapRow(rows, 1); // Deep Night Drive, 6th of the list
        assertEquals("action.ACTION_PLAY", shadowOf(activity).getNextStartedService().getAction());
        // The queue holds both loaded pages, 12 songs, not just the 4 filtered rows, and
        // playPosition 5 is the tapped song's place in it, so a filtered tap maps back to the full
        // list.
        assertEquals("lat 5 12", AppState.sourceName + " " + AppState.playPosition + " " + AppState.queue.size());
        search("", false);
        scrollToEndOfflineThenOnline(list(R.id.rv_latest, 12));
        // Page 3, loaded after the offline scroll, is also appended to the playing queue: 12 + 6 =
        // 18.
        waitUntil("the queue to grow", () -> AppState.queue.size() == 18);
    }

    @Test
    public void allSongsPagePlayAndSearch() {
        root.findViewById(R.id.tv_home_songs_all).performClick();
        RecyclerView rows = list(R.id.rv_song_by_cat, 6);
        scrollToEndOfflineThenOnline(rows); // a loading row, then page 2 in its place
        list(R.id.rv_song_by_cat, 12);
        // contains(null) being false shows that no loading row's empty slot entered the queue of
        // 12.
        tapRow(rows, 7);
        assertEquals("all 7 12 false", AppState.sourceName + " " + AppState.playPosition + " " + AppState.queue.size()
                + " " + AppState.queue.contains(null));
        search("night mix", true);
        // The submit moved to the search fragment, tagged with the search string, so root now
        // points at its view for list() to look in.
        root = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.search)).getView();
        list(R.id.rv_song_by_cat, 5);
        // The stored query is URL-encoded, the space becoming %20.
        assertEquals("night%20mix", AppState.searchQuery);
    }

    @Test
    public void playlistsPageFilterAndOpen() {
        root.findViewById(R.id.nav_playlists).performClick();
        // Six playlists and the footer.
        RecyclerView grid = list(R.id.rv_albums, 7);
        scrollToEndOfflineThenOnline(grid);
        // Page 2 adds one playlist: 7 plus the footer.
        list(R.id.rv_albums, 8);
        scrollToEnd(grid);
        // The empty page 3 drops the footer, leaving the 7 playlists.
        list(R.id.rv_albums, 7);
        search("night", false);
        list(R.id.rv_albums, 1);
        tapRow(grid, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The opened screen gets the whole Artist2 as a Serializable extra named item rather than
        // separate strings.
        Artist2 item = (Artist2) open.getSerializableExtra("item");
        assertEquals(".SongByServerPlaylistActivity p7 Night Owls",
                open.getComponent().getShortClassName() + " " + item.getId() + " " + item.getName());
    }

    @Test
    public void playlistFilterTypedWhileAPageLoadsFetchesItOnce() {
        root.findViewById(R.id.nav_playlists).performClick();
        RecyclerView grid = list(R.id.rv_albums, 7);
        List<Runnable> held = new ArrayList<>();
        // Tasks go into held instead of running, so page 2's request stays pending until held is
        // run.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // a slow network: page 2 waits
        scrollToEnd(grid);
        search("coast", false); // the list shrinks while page 2 is on its way
        list(R.id.rv_albums, 2);
        // Releases page 2's reply after the filter is in place.
        held.forEach(Runnable::run);
        // Clearing the filter must show the full list again, with page 2's playlist added only
        // once.
        search("", false);
        assertEquals(8, grid.getAdapter().getItemCount()); // the 7 playlists once, and the footer
    }

    @Test
    public void noConnectionServerFailureAndRetry() throws Exception {
        setOnline(false);
        tab(2);
        shows("No internet connection");
        setOnline(true);
        // reroute(null) makes the next request fail, which the empty view reports as a server
        // error.
        ApiTaskTest.reroute(null);
        find(root, R.id.btn_empty_try).performClick();
        shows("Server error, please try again");
        // With normal replies back, Retry loads page 1 from the start.
        ApiTaskTest.restore();
        find(root, R.id.btn_empty_try).performClick();
        assertEquals("Chill", shownTexts(list(R.id.rv_cat, 7)).get(0)); // page 1
    }

    @Test
    public void nothingFoundAndRefusal() throws Exception {
        ApiTaskTest.reroute("{\"status\":\"1\"}"); // no list: nothing found
        tab(2);
        // The categories tab reports an empty reply with the albums message.
        shows("No albums found");
        ApiTaskTest.restore();
        // A reply carrying error_code and error_message is shown in a dialog rather than the empty
        // view, with the server's message between the title and OK.
        ApiTaskTest.reroute("{\"status\":\"1\",\"error_code\":\"-1\",\"error_message\":\"wrong api_key\"}");
        tab(3);
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("[Unauthorized access, wrong api_key, OK]",
                shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
    }
}
