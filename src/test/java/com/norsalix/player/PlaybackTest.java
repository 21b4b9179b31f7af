/*
 * Robolectric tests of playback driven through MainActivity, online and with catalogue media
 * allowed. Each row tap records a player service start, and runService passes it to one
 * PlayerService controller kept for the test, so the service's current song and play state carry
 * over between taps. Tests compare the tapped row's title with the current song. They also check
 * the now-playing bar's texts, the recent list's order and playing marker, and that opening a list
 * leaves no Album sticky event on the event bus.
 */
package com.norsalix.player;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.model.Album;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Playback as a user drives it: song lists hand the player their queue; the now-playing bar. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity activity;
    private View root;
    /**
     * Built on the first runService call and then reused, so later intents reach the same service
     * instance.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() throws Exception {
        resetApp();
        setOnline(true);
        allowCatalogueMedia();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Waits for the home layout so the song lists exist before tests tap them.
        waitUntil("home", () -> shown(root.findViewById(R.id.ll_home)));
    }

    /** Hands the service start the app asked for to the one running PlayerService. */
    private void runService() {
        if (service == null) {
            service = Robolectric.buildService(PlayerService.class).create();
        }
        // withIntent sets the intent that the next startCommand delivers. The recorded intent is
        // read once, so each tap is run exactly once.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 1);
        idle();
    }

    private String playing() {
        return PlayerService.getCurrentSong().getTitle();
    }

    /** Taps the row and returns the title it showed. */
    private String play(int listId, int position) {
        RecyclerView list = find(root, listId);
        tapRow(list, position);
        runService();
        // The title is read after the service has run, for the caller to compare with the song now
        // playing.
        return title(list, position);
    }

    private String title(RecyclerView list, int position) {
        // Scrolls first so the position has a bound view holder; for rows off screen,
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        idle();
        return ((TextView) find(list.findViewHolderForAdapterPosition(position).itemView, R.id.tv_row_title)).getText().toString();
    }

    /**
     * Clicks the view with the given tag, waits until the view with the given id is visible, and
     * returns that view.
     */
    private <T extends View> T open(String tag, int id) {
        root.findViewWithTag(tag).performClick();
        waitUntil(tag, () -> shown(root.findViewById(id)));
        return find(root, id);
    }

    @Test
    public void aTappedSongPlaysFromEachList() {
        assertEquals(play(R.id.rv_home_songs, 2), playing());
        // The search item is expanded so its SearchView is used; setQuery with true submits the
        // query at once.
        shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("night", true);
        waitUntil("search", () -> shown(root.findViewById(R.id.rv_search_songs)));
        assertEquals(play(R.id.rv_search_songs, 1), playing());
        // Back leaves the search results for home.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(play(R.id.rv_home_songs, 3), playing());
        // The see-all link opens the full song list.
        find(root, R.id.tv_home_songs_all).performClick();
        waitUntil("all songs", () -> shown(root.findViewById(R.id.rv_song_by_cat)));
        assertEquals(play(R.id.rv_song_by_cat, 4), playing());
    }

    @Test
    public void theBarShowsTheSongAndPlaysOrPausesIt() {
        View bar = find(root, R.id.np_bar);
        // Before any tap, the bar's first three texts are the song title, the artist and a Play
        // label.
        assertEquals("[Ferry at Midnight, Nightjar Assembly, Play]", shownTexts(bar).subList(0, 3).toString());
        // Each click toggles playback, and the label then names the next action, so Pause shows
        // while playing.
        for (String label : new String[] {"Pause", "Play", "Pause"}) {
            find(root, R.id.np_play).performClick();
            runService();
            assertEquals("[Ferry at Midnight, Nightjar Assembly, " + label + "]", shownTexts(bar).subList(0, 3).toString());
            assertEquals(label.equals("Pause"), PlayerService.isPlaying());
        }
    }

    @Test
    public void aStartedSongIsRecentMarkedAndPlaysAsShown() {
        // Two plays, so the recent list holds two songs with the latest on top.
        String first = play(R.id.rv_home_songs, 0), second = play(R.id.rv_home_songs, 1);
        RecyclerView recent = open("nav_item_1", R.id.rv_recent);
        assertEquals(second, title(recent, 0));
        // Row 1 is the first song; playing it leaves the shown order unchanged until the list
        // reopens.
        assertEquals(first, play(R.id.rv_recent, 1));
        assertEquals(first, playing());
        // Only the row of the current song shows the playing marker.
        assertTrue(shown(recent.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_row_playing)));
        assertFalse(shown(recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_row_playing)));
        // No Album sticky event is left on the bus after the list opened.
        assertNull(AppEventBus.getBus().getStickyEvent(Album.class));
        open("nav_item_0", R.id.ll_home);
        recent = open("nav_item_1", R.id.rv_recent); // now the first is on top
        // After reopening, the second song has moved to row 1.
        assertEquals(second, play(R.id.rv_recent, 1));
        assertEquals(second, playing());
    }

    @Test
    public void listsOpenedWhileASongPlaysTakeItBeforeTheirRowsCome() {
        // After each play, the next list opened must leave no Album sticky event behind.
        play(R.id.rv_home_songs, 0);
        open("nav_item_1", R.id.rv_recent);
        assertNull(AppEventBus.getBus().getStickyEvent(Album.class));
        open("nav_item_0", R.id.ll_home);
        play(R.id.rv_home_songs, 1);
        open("nav_item_3", R.id.rv_latest);
        assertNull(AppEventBus.getBus().getStickyEvent(Album.class));
        open("nav_item_0", R.id.ll_home);
        play(R.id.rv_home_songs, 2);
        find(root, R.id.tv_home_songs_all).performClick();
        waitUntil("all songs", () -> shown(root.findViewById(R.id.rv_song_by_cat)));
        assertNull(AppEventBus.getBus().getStickyEvent(Album.class));
    }

    @Test
    public void favouritesPlayAsShownAfterTheBarChangedThem() {
        play(R.id.rv_home_songs, 0);
        // The bar's favourite button toggles the current song: the first two songs become
        // favourites here.
        find(root, R.id.np_favourite).performClick();
        String second = play(R.id.rv_home_songs, 1);
        find(root, R.id.np_favourite).performClick();
        find(root, R.id.nav_favourites).performClick();
        idle();
        play(R.id.rv_song_by_cat, 0);
        find(root, R.id.np_favourite).performClick(); // the first is a favourite no more
        activity.getOnBackPressedDispatcher().onBackPressed();
        find(root, R.id.nav_favourites).performClick();
        idle();
        // After the list reopens, row 0 is the second song, and tapping it plays that song rather
        // than the removed first.
        assertEquals(second, play(R.id.rv_song_by_cat, 0));
        assertEquals(second, playing());
    }

    @Test
    public void playbackRunsOnIntoLatestsNextPage() {
        RecyclerView latest = open("nav_item_3", R.id.rv_latest);
        play(R.id.rv_latest, 0);
        scrollToEnd(latest);
        // Scrolling to the end loads the next page, which must be added to the shared queue; a
        // queue of 12 shows the second page arrived.
        waitUntil("page 2 queued", () -> AppState.queue.size() == 12);
        play(R.id.rv_latest, 5);
        // Advancing the main looper by 1100 ms lets the current song finish, so playback must move
        // on to the next row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(title(latest, 6), playing());
    }
}
