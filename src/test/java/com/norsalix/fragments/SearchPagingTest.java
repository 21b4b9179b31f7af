/*
 * Starts on Home, searches night from the action bar and follows one of the search screen's All
 * links, then pages through the album, artist or song list it opens, using SearchTest's helpers. A
 * new query typed on that screen must start paging again from page 1. An empty page removes the
 * loading footer, so counts go from six plus the footer to the full total. Replies held back and
 * released in order check that an older query's results never show.
 */
package com.norsalix.fragments;

import static com.norsalix.TestSupport.*;
import static com.norsalix.fragments.SearchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.player.MainActivity;
import com.norsalix.player.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The song, album and artist lists opened from Search's "All" links: pages, a new query, taps. */
@RunWith(RobolectricTestRunner.class)
public class SearchPagingTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        resetApp();
        setOnline(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("home", () -> shown(activity.findViewById(R.id.ll_home)));
    }

    @Test
    public void albumGridPagesUntilEmptyPageAndRestartsOnNewQuery() {
        View v = openAll(activity, R.id.tv_search_albums, R.string.search_albums);
        RecyclerView grid = find(v, R.id.rv_albums);
        waitRows(grid, 2); // "night": its 2 albums, the empty page 2 removed the loading footer
        tapRow(grid, 1);
        // Album row 1 for night opens the album with id al5.
        assertEquals("al5", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));

        submit(activity, "a"); // 9 albums: pages of 6 and 3, then an empty one removes the footer
        // Page 1 of 6 albums plus the footer.
        waitRows(grid, 7);
        scrollToEndOfflineThenOnline(grid);
        // 9 = 6 + 3, with the footer gone after the empty page; the scroll is repeated until then.
        scrollUntil(grid, 9);

        submit(activity, "xylophone");
        // A query with no match shows the no-albums message instead of rows.
        waitUntil("no albums", () -> shownTexts(v).contains(activity.getString(R.string.err_no_albums_found)));
    }

    @Test
    public void artistGridRestartsPagingOnNewQueryAndOpensAlbums() {
        View v = openAll(activity, R.id.tv_search_artist, R.string.search_artist);
        RecyclerView grid = find(v, R.id.rv_cat);
        // night matches one artist.
        waitRows(grid, 1);
        submit(activity, "xylophone"); // an empty page ends paging
        waitUntil("no artists", () -> shownTexts(v).contains(activity.getString(R.string.err_no_artist_found)));

        submit(activity, "a"); // 7 artists: pages of 6 and 1
        scrollUntil(grid, 7);
        tapRow(grid, 0);
        // The tap swaps in the albums screen, found by the albums tag and headed by the artist's
        // name.
        View albums = screen(activity, R.string.albums);
        assertEquals("Nightjar Assembly", ((TextView) find(albums, R.id.tv_artist)).getText().toString());
        waitUntil("the artist's album", () -> shownTexts(albums).contains("Night Ferry"));
    }

    @Test
    public void albumAndArtistGridsShowOnlyTheNewestQuerysResults() {
        RecyclerView albums = find(openAll(activity, R.id.tv_search_albums, R.string.search_albums), R.id.rv_albums);
        waitRows(albums, 2);
        newQueryWhileTheLastLoads(activity, "night");
        waitRows(albums, 2); // not the 6 albums of "a" before them
        // Back returns to the search screen, whose artist link opens the artist list.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        View search = screen(activity, R.string.search);
        find(search, R.id.tv_search_artist).performClick();
        idle();
        RecyclerView artists = find(screen(activity, R.string.search_artist), R.id.rv_cat);
        waitRows(artists, 1);
        newQueryWhileTheLastLoads(activity, "night");
        waitRows(artists, 1);
    }

    @Test
    @Config(qualifiers = "land") // page 1 fills the screen: page 2 waits for a scroll
    public void artistGridAsksAgainForAPageMissedOffline() {
        RecyclerView grid = find(openAll(activity, R.id.tv_search_artist, R.string.search_artist), R.id.rv_cat);
        submit(activity, "a");
        // In landscape, page 1 shows 6 rows; page 2, missed by the offline scroll, is asked for
        // again once online, giving 7.
        waitRows(grid, 6);
        scrollToEndOfflineThenOnline(grid);
        waitRows(grid, 7);
    }

    @Test
    public void songSearchPagesANewQueryTypedInItsOwnBox() {
        RecyclerView list = find(openAll(activity, R.id.tv_search_songs_all, R.string.search_songs), R.id.rv_song_by_cat);
        waitRows(list, 6);
        scrollToEndOfflineThenOnline(list); // page 2 loads once online
        waitRows(list, 12);
        // The list's own box sends the new query.
        submit(activity, "o");
        waitRows(list, 6); // page 1 of "o"
        scrollToEnd(list); // once, as the user would: page 2 follows
        waitRows(list, 12);
    }
}
