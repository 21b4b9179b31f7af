/*
 * Drives MainActivity from the Home screen into the album and artist grids and an artist's album
 * screen. Each page load is followed by waiting on exact adapter row counts, and the grid's column
 * count is checked. The tests then check that taps start SongByCatActivity with the expected type,
 * id and name extras, or open ArtistAlbumsFragment.
 */
package com.norsalix.fragments;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.AlbumAdapter;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Album and artist grids and an artist's albums, reached from Home. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueGridsTest {
    MainActivity activity;
    View root;

    @Before
    public void start() throws Exception {
        // Statics and the event bus survive from earlier tests, so they are cleared before the
        // activity is built.
        resetApp();
        setOnline(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        waitUntil("home", () -> shown(root.findViewById(R.id.ll_home)));
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** The grid of the screen on top once it holds count rows, with its column count. */
    RecyclerView grid(int id, int count, int columns) {
        // Idling first lets a pending fragment change finish, so top() is the new screen. The wait
        // needs the exact count, footer rows included.
        idle();
        RecyclerView grid = find(top().getView(), id);
        waitUntil(count + " rows", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == count);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        return grid;
    }

    Intent started(String type, String id, String name) {
        // Takes the next started activity from Robolectric's record, so each call checks a
        // different start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongByCatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(List.of(type, id, name), List.of(intent.getStringExtra("type"), intent.getStringExtra("id"),
                intent.getStringExtra("name")));
        return intent;
    }

    @Test
    public void albumsGridPagesUntilEmptyPageAndTapOpensAlbumSongs() {
        find(root, R.id.tv_home_albums_all).performClick();
        RecyclerView grid = grid(R.id.rv_albums, 7, 2);
        // Offline, the last-row call cannot load; back online, the scroll to the end asks again
        // and the grid grows from 7 to 10 rows.
        scrollToEndOfflineThenOnline(grid); // the loading footer shows: once online it asks for page 2
        grid(R.id.rv_albums, 10, 2);
        scrollToEnd(grid);
        // The next page brings nothing: the grid drops to 9 rows and row 8 is no longer the
        // footer, so the tap reaches a real album.
        grid(R.id.rv_albums, 9, 2);
        assertFalse(((AlbumAdapter) grid.getAdapter()).isFooter(8));
        tapRow(grid, 8);
        started("Albums", "al9", "Quiet Orchard");
    }

    @Test
    public void artistsGridPagesAndTapOpensArtistAlbums() {
        find(root, R.id.tv_home_artist_all).performClick();
        RecyclerView grid = grid(R.id.rv_cat, 7, 3); // page 1's last row shows: page 2 follows
        tapRow(grid, 6);
        assertTrue(top() instanceof ArtistAlbumsFragment);
        assertEquals("Albums", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Deep Harbour Club", "All songs"), shownTexts(top().getView()).subList(0, 2));
    }

    @Test
    @Config(qualifiers = "land") // page 1 fills the screen: page 2 waits for a scroll
    public void artistsGridAsksAgainForAPageMissedOffline() {
        find(root, R.id.tv_home_artist_all).performClick();
        RecyclerView grid = grid(R.id.rv_cat, 6, 3);
        scrollToEndOfflineThenOnline(grid);
        // The seventh row arrives only from the page asked for after coming back online.
        grid(R.id.rv_cat, 7, 3);
    }

    @Test
    public void artistAlbumsShowsNameAlbumsAndAllSongs() {
        tapRow(find(root, R.id.rv_home_artist), 1);
        RecyclerView grid = grid(R.id.rv_albums, 3, 2);
        scrollToEndOfflineThenOnline(grid);
        // The retried page adds nothing, and the row count drops from 3 to 2.
        grid(R.id.rv_albums, 2, 2);
        // Texts run top to bottom: the artist name, the All songs entry, then each album's title
        // and artist.
        assertEquals(List.of("Orla Vennick", "All songs", "Glasshouse Summer", "Orla Vennick", "Quiet Orchard", "Orla Vennick"),
                shownTexts(top().getView()));
        tapRow(grid, 1);
        started("Albums", "al9", "Quiet Orchard");
        find(top().getView(), R.id.ll_artist_all_songs).performClick();
        Intent intent = started("Artists", "a2", "Orla Vennick");
        // SongByCatActivity is built directly from the captured intent, since Robolectric records
        // the start without launching it.
        RecyclerView songs = find(Robolectric.buildActivity(SongByCatActivity.class, intent).setup().get()
                .getWindow().getDecorView(), R.id.rv_song_by_cat);
        waitUntil("6 songs", () -> songs.getAdapter().getItemCount() == 6);
        scrollToEnd(songs);
        waitUntil("all 8 songs", () -> songs.getAdapter().getItemCount() == 8);
    }
}
