/*
 * Submits queries from the action bar and checks the search screen's three sections, their counts
 * and taps, then the screens behind its All links. The static helpers are shared with
 * SearchPagingTest: submit() types in whichever screen's box is shown, screen() finds a fragment
 * by its tag string, and openAll() gets from Home to an All list. newQueryWhileTheLastLoads()
 * holds replies back so that an older query's results arrive first. AppState.searchQuery keeps the
 * last query sent, URL-encoded, and stays unchanged when a search cannot go out while offline.
 */
package com.norsalix.fragments;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.utils.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search from Home's box: the mixed results screen and its songs screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        resetApp();
        setOnline(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("home", () -> shown(activity.findViewById(R.id.ll_home)));
    }

    /** Submits text in the action bar's search box (the shown screen's own). */
    static void submit(MainActivity activity, String text) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        idle();
    }

    /** Submits "a", then query before "a"'s reply has come; the replies come in that order. */
    static void newQueryWhileTheLastLoads(MainActivity activity, String query) {
        List<Runnable> held = new ArrayList<>();
        // Both submits' tasks go into held, so neither reply arrives until the tasks are run
        // below.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // a slow network: both replies wait
        submit(activity, "a");
        submit(activity, query);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // held runs in the order the tasks were added, so the reply for a comes first, and the
        // screen must still end up showing the newer query's results.
        held.forEach(Runnable::run);
    }

    static View screen(MainActivity activity, int tag) {
        // tag is a string resource id whose text is the fragment's tag.
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag)).getView();
    }

    /** Home's search "night" shown in Search, then one of its "All" links tapped. */
    static View openAll(MainActivity activity, int link, int tag) {
        submit(activity, "night");
        View s = screen(activity, R.string.search);
        waitUntil("results", () -> shown(s.findViewById(R.id.ll_search)));
        find(s, link).performClick();
        idle();
        return screen(activity, tag);
    }

    static void waitRows(RecyclerView list, int n) {
        // The adapter can be null before the list's first reply, so it is checked first.
        waitUntil(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
    }

    /** Scrolls to the end (asking for the next page) until the list holds n rows. */
    static void scrollUntil(RecyclerView list, int n) {
        // Scrolling inside the polled condition asks again on every poll, so a page missed while
        // another was loading is requested later; 12 rows, for example, needs page 2 after page
        // 1's 6.
        waitUntil(n + " rows", () -> {
            scrollToEnd(list);
            return list.getAdapter().getItemCount() == n;
        });
    }

    @Test
    public void searchShowsEachKindAndTapsPlayOrOpen() {
        submit(activity, "night");
        View s = screen(activity, R.string.search);
        waitUntil("results", () -> shown(s.findViewById(R.id.ll_search)));
        List<String> texts = shownTexts(s);
        // night has 6 songs, 1 artist and 2 albums, shown as counts beside each section.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("(6)", "(1)", "(2)", "Night Shift Lullaby", "Nightjar Assembly", "Night Mix Sessions")));

        tapRow(find(s, R.id.rv_search_songs), 2);
        assertEquals("action.ACTION_PLAY", shadowOf(activity).getNextStartedService().getAction());
        // The queue is the 6 shown songs, with the tapped row's song at playPosition.
        assertEquals(6, AppState.queue.size());
        assertEquals("Night Shift Lullaby", AppState.queue.get(AppState.playPosition).getTitle());

        tapRow(find(s, R.id.rv_search_artist), 0);
        // The artist row opens a screen for artist id a1.
        assertEquals("a1", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
        tapRow(find(s, R.id.rv_search_albums), 1);
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The album screen is built from the started intent to check that it loads the album's
        // songs.
        SongByCatActivity songs = Robolectric.buildActivity(SongByCatActivity.class, album).setup().get();
        waitUntil("the album's songs", () -> shownTexts(songs.getWindow().getDecorView()).contains("Night Mix One"));
    }

    @Test
    public void noMatchOfflineAndRetryThenOwnBoxSearchesAgain() {
        setOnline(false);
        submit(activity, "xylophone");
        View s = screen(activity, R.string.search);
        View empty = find(s, R.id.fl_empty);
        // Offline, the search screen shows the no-internet message in its empty view.
        assertTrue(shownTexts(empty).contains(activity.getString(R.string.err_internet_not_conn)));
        setOnline(true);
        find(empty, R.id.btn_empty_try).performClick();
        // Back online, the retry finds no matches, so the empty view shows nothing found and the
        // results stay hidden.
        waitUntil("nothing found", () -> shownTexts(empty).contains(activity.getString(R.string.err_no_data_found)));
        assertFalse(shown(s.findViewById(R.id.ll_search)));

        submit(activity, "night mix");
        waitUntil("results", () -> shown(s.findViewById(R.id.ll_search)));
        assertEquals("night%20mix", AppState.searchQuery);
        // night mix has 5 songs and some albums but no artists, so only the artist section is
        // hidden.
        assertEquals("(5)", ((TextView) find(s, R.id.tv_search_songs_tot)).getText().toString());
        assertTrue(shown(s.findViewById(R.id.ll_search_albums)));
        assertFalse(shown(s.findViewById(R.id.ll_search_artist)));
        assertFalse(shown(empty));

        setOnline(false);
        submit(activity, "night");
        // Offline, a new submit only shows a toast: the stored query and the shown results stay
        // those of night mix.
        assertEquals(activity.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        assertEquals("night%20mix", AppState.searchQuery);
        assertTrue(shown(s.findViewById(R.id.ll_search)));
    }

    @Test
    public void aQuerySubmittedWhileTheLastLoadsShowsOnlyItsOwnResults() {
        newQueryWhileTheLastLoads(activity, "night mix");
        View s = screen(activity, R.string.search);
        waitUntil("results", () -> shown(s.findViewById(R.id.ll_search)));
        // The counts come from night mix, 5 songs and 1 album, not from a, whose reply arrived
        // first.
        assertEquals("(5) (1)", ((TextView) find(s, R.id.tv_search_songs_tot)).getText() + " "
                + ((TextView) find(s, R.id.tv_search_albums_tot)).getText());
        assertFalse(shown(s.findViewById(R.id.ll_search_artist)));
    }

    @Test
    public void songsLinkPagesTheQueryAndPlays() {
        View v = openAll(activity, R.id.tv_search_songs_all, R.string.search_songs);
        RecyclerView list = find(v, R.id.rv_song_by_cat);
        waitUntil("page 1", () -> list.getAdapter().getItemCount() >= 6);
        scrollUntil(list, 12);
        tapRow(list, 10);
        assertEquals(12, AppState.queue.size());
        // Row 10 is the fifth song of page 2; the queue holds all 12 loaded songs.
        assertEquals("Night Mix Two", AppState.queue.get(AppState.playPosition).getTitle());
        assertNotNull(shadowOf(activity).getNextStartedService());

        submit(activity, "xylophone");
        // A query from this list's own box that finds nothing shows the no-songs message.
        waitUntil("no songs", () -> shownTexts(v).contains(activity.getString(R.string.err_no_songs_found)));
    }
}
