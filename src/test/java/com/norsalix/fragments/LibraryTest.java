/*
 * Fills the library screens through the same paths a user takes: the player service for recent
 * songs, the now-playing bar's favourite, download and add-to-playlist buttons, and the
 * my-playlists dialog. Each test starts from a reset, online app with a new MainActivity, and a
 * DatabaseHelper over the same storage, so rows written straight to the database sit alongside
 * those added by taps. Lists are checked by the titles of their shown rows, polled until they
 * match. Tapping a row must start the player with that song at AppState.playPosition, and
 * filtering goes through the action bar's search box without submitting.
 */
package com.norsalix.fragments;

import static com.norsalix.TestSupport.find;
import static com.norsalix.TestSupport.idle;
import static com.norsalix.TestSupport.shown;
import static com.norsalix.TestSupport.tapRow;
import static com.norsalix.TestSupport.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.TestSupport;
import com.norsalix.model.Song;
import com.norsalix.player.BaseActivity;
import com.norsalix.player.MainActivity;
import com.norsalix.player.PlayerService;
import com.norsalix.player.R;
import com.norsalix.player.SongByMyPlaylistActivity;
import com.norsalix.utils.AppState;
import com.norsalix.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Recent, Favourites, Downloads and My playlists, filled from the now-playing bar and the player. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity main;
    /**
     * Writes rows that no screen made, such as entries the screens are expected to leave out.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.setOnline(true);
        TestSupport.allowCatalogueMedia();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = new DatabaseHelper(main);
    }

    private static Song song(int n, String title) {
        // Ids and urls are built from n with two digits: n = 8 gives s08 and .../media/s08.wav,
        // which also names the downloaded file later.
        Song song = new Song(String.format("s%02d", n), title, "Artist", "Album");
        song.setUrl(String.format("http://localhost:8089/media/s%02d.wav", n));
        return song;
    }

    private View open(int drawerItem) {
        main.findViewById(drawerItem).performClick();
        idle();
        // Drawer screens replace R.id.fragment, so that container's current fragment view is the
        // screen just opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    private void bar(Song song, int action) {
        bar(main, song, action);
    }

    /**
     * Static and taking any BaseActivity, so the same steps work on the playlist songs screen,
     * which has a bar of its own.
     */
    private static void bar(BaseActivity screen, Song song, int action) {
        // The song is loaded into the now-playing bar first, since the bar's buttons act on the
        // loaded song.
        screen.loadSong(song, "");
        screen.findViewById(action).performClick();
        idle();
    }

    /** The bar's add-to-playlist action, picking the playlist at that index. */
    private static void addTo(BaseActivity screen, Song song, int index) {
        // Opens the playlist chooser; the latest dialog's list item at index is then clicked, as a
        // user's pick would be.
        bar(screen, song, R.id.np_add_playlist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    private void filter(String text) {
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        // With submit false, the shown list is filtered in place.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    private static List<String> titles(RecyclerView list) {
        idle();
        List<String> titles = new ArrayList<>();
        // Reads only laid-out children, so the titles are those on screen, in order; idle() first
        // lets a pending update draw.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_row_title)).getText().toString());
        return titles;
    }

    private static void waitRows(RecyclerView list, String... titles) {
        // Given no titles, it waits for an empty list.
        waitUntil(asList(titles).toString(), () -> titles(list).equals(asList(titles)));
    }

    /** Taps a row; returns the song the player was asked to play. */
    private Song tap(RecyclerView list, int row) {
        tapRow(list, row);
        assertEquals("action.ACTION_PLAY", shadowOf(main).getNextStartedService().getAction());
        // Reads the queued song rather than the row, so a filtered row must map to the right queue
        // entry.
        return AppState.queue.get(AppState.playPosition);
    }

    @Test
    public void recentListsPlayedSongsNewestFirst() {
        for (Song song : asList(song(1, "Ferry"), song(2, "Lamps"), song(3, "Harbour"), song(1, "Ferry"))) {
            AppState.queue.clear();
            AppState.queue.add(song);
            // Each song is played alone through the service's play action, and Ferry is played
            // twice.
            Robolectric.buildService(PlayerService.class, new Intent().setAction("action.ACTION_PLAY")).create().startCommand(0, 1);
            idle();
        }
        // Added with false, this song must not appear in the recent list.
        db.addRecentSong(song(4, "Device"), false);
        // nav_item_1 is the bottom bar's recent tab.
        main.getWindow().getDecorView().findViewWithTag("nav_item_1").performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.rv_recent);
        // Ferry, played last, comes first and only once, and Device is left out.
        waitRows(list, "Ferry", "Harbour", "Lamps");
        // Matching ignores case: ha matches Harbour.
        filter("ha");
        waitRows(list, "Harbour");
        assertEquals("s03", tap(list, 0).getId());
        assertEquals("recent", AppState.sourceName);
    }

    @Test
    public void barFavouriteFillsFavourites() {
        View screen = open(R.id.nav_favourites);
        assertTrue(shown(find(screen, R.id.tv_empty_msg)));
        // The empty favourites screen shows its message but no Retry button.
        assertFalse(shown(find(screen, R.id.btn_empty_try)));
        bar(song(5, "Pier"), R.id.np_favourite);
        // The bar's button label flips to Unfav once the song is a favourite.
        assertEquals("Unfav", ((Button) main.findViewById(R.id.np_favourite)).getText().toString());
        bar(song(6, "Tide"), R.id.np_favourite);
        bar(song(7, "Gone"), R.id.np_favourite);
        // A second tap on Gone removes it again, and the label goes back to Fav.
        bar(song(7, "Gone"), R.id.np_favourite);
        assertEquals("Fav", ((Button) main.findViewById(R.id.np_favourite)).getText().toString());
        RecyclerView list = find(open(R.id.nav_favourites), R.id.rv_song_by_cat);
        // Only Pier and Tide remain, in the order they were added.
        waitRows(list, "Pier", "Tide");
        filter("tid");
        waitRows(list, "Tide");
        assertEquals("s06", tap(list, 0).getId());
        // Playing from this screen sets isFavorites.
        assertTrue(AppState.isFavorites);
    }

    @Test
    public void barDownloadSavesTheFileThatDownloadsPlays() {
        bar(song(8, "Lights"), R.id.np_download);
        bar(song(9, "Rope"), R.id.np_download);
        // Each download ends in a toast, so two toasts mean both downloads have finished.
        waitUntil("downloads", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Downloaded", ShadowToast.getTextOfLatestToast());
        File file = new File(main.getExternalCacheDir(), "temp/s09.wav");
        assertTrue(new File(main.getExternalCacheDir(), "temp/s08.wav").delete());
        // Downloads must then list only Rope: Lights has lost its file and Never fetched never had
        // one.
        db.addDownload(song(10, "Never fetched"));
        RecyclerView list = find(open(R.id.nav_downloads), R.id.rv_song_by_cat);
        waitRows(list, "Rope");
        filter("x");
        waitRows(list);
        filter("");
        waitRows(list, "Rope");
        // The queued song's url is the local file's path, not its server url.
        assertEquals(file.getAbsolutePath(), tap(list, 0).getUrl());
        assertTrue(file.length() > 44);
    }

    @Test
    public void myPlaylistsAreMadeFilledFromTheBarOpenedAndDeleted() {
        // Created straight in the database with false; the screen never lists it, and it is the
        // one left at the end.
        db.createPlaylist("Device", false);
        View screen = open(R.id.nav_my_playlists);
        assertTrue(shown(find(screen, R.id.tv_empty_msg)));
        find(screen, R.id.button_add_myplaylist).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_addplay_add).performClick();
        // An empty name leaves the dialog open.
        assertTrue(dialog.isShowing());
        for (String name : asList("Evening", "Road trip")) {
            find(screen, R.id.button_add_myplaylist).performClick();
            dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
            dialog.findViewById(R.id.button_addplay_add).performClick();
            assertFalse(dialog.isShowing());
        }
        RecyclerView grid = find(screen, R.id.rv_myplaylist);
        waitRows(grid, "Evening", "Road trip");
        // Index 1 of the chooser is Road trip, the playlist that later lists Quay.
        addTo(main, song(11, "Quay"), 1);
        filter("road");
        waitRows(grid, "Road trip");
        tapRow(grid, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The tap only starts an intent, so the test builds the playlist screen from it.
        SongByMyPlaylistActivity songs = Robolectric.buildActivity(SongByMyPlaylistActivity.class, intent).setup().get();
        RecyclerView list = songs.findViewById(R.id.rv_song_by_cat);
        waitRows(list, "Quay");
        tapRow(list, 0);
        assertEquals("s11", AppState.queue.get(AppState.playPosition).getId());
        addTo(songs, song(12, "Dunes"), 1); // added later: the reopened list plays it
        // A new screen built from the same intent reads the playlist again, with Dunes at row 1
        // after Quay.
        list = Robolectric.buildActivity(SongByMyPlaylistActivity.class, intent).setup().get().findViewById(R.id.rv_song_by_cat);
        tapRow(list, 1);
        assertEquals("s12", AppState.queue.get(AppState.playPosition).getId());
        // Row 0 under the road filter is Road trip, so this deletes it.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_row_delete).performClick();
        filter("");
        waitRows(grid, "Evening");
        // Deleting Evening as well leaves the screen empty.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_row_delete).performClick();
        idle();
        assertTrue(shown(find(screen, R.id.tv_empty_msg)));
        // Only the Device playlist, created with false in the test's first step, remains in
        // storage.
        assertEquals(1, db.getPlaylists(false).size());
    }
}
