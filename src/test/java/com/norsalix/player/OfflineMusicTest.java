/*
 * Robolectric tests for the offline music screens, reached from the bottom bar's centre button
 * with the network reported down. A ContentProvider registered under the MediaStore authority
 * answers queries from static in-memory tables and counts queries per table, so tests can check
 * what each ViewPager page loads and when. Helpers open the screen through MainActivity, build
 * whatever activity the last tap started, and type into the search view. A song tap hands its
 * recorded play intent to a PlayerService built here with a registered media file. Offline
 * playlists are written directly through DatabaseHelper, as if another screen had changed them.
 */
package com.norsalix.player;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norsalix.model.Playlist;
import com.norsalix.model.Song;
import com.norsalix.utils.AppState;
import com.norsalix.utils.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.*;

/** The device's music: from the bottom bar's centre button, on media rows made here. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMusicTest {
    /**
     * File path of the first device song, and also the url expected once that song plays.
     */
    private static final String LOW_TIDE = "/sdcard/Music/low_tide.mp3";
    private ActivityController<OfflineMusicActivity> offline;

    /** The MediaStore's provider stand-in: tables named by the uri's last segment; answers the asked columns, honours "COLUMN = ?". */
    public static class Media extends ContentProvider {
        /**
         * Rows keyed by table name, each row a map from column name to value. The map is static
         * because Robolectric builds the provider instance, so setUp clears it between tests.
         */
        static final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
        /**
         * Query count per table name. It is raised even when unavailable makes the query return no
         * cursor, and tests use it to show that a page loads only when shown, and only once.
         */
        static final Map<String, Integer> queries = new HashMap<>();
        static boolean unavailable; // answers no cursor, as a media provider that is not there

        /**
         * Takes alternating column names and values, so it expects an even count. For example,
         * add("artists", _ID, 21L, ARTIST, name) makes one row with two entries.
         */
        static void add(String table, Object... pairs) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
            tables.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Counted before the unavailable check, so a null answer still registers as a query.
            queries.merge(uri.getLastPathSegment(), 1, Integer::sum);
            if (unavailable) return null;
            // The cursor's columns are exactly the requested projection, so the caller's column
            // order is kept and columns a row lacks come back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows come back in insertion order and the sort argument is ignored, so expected
            // lists follow the order of the add calls.
            for (Map<String, Object> row : tables.getOrDefault(uri.getLastPathSegment(), List.of())) {
                // Only the first word of the selection is taken as the column, and only args[0] is
                // compared, as a string. For example, "album_id = ?" with "12" keeps rows whose
                // album_id is 12L, because String.valueOf(12L) is "12".
                if (selection != null && !args[0].equals(String.valueOf(row.get(selection.split(" ")[0])))) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        resetApp();
        // The network is reported off; playsFile later asserts this through AppState.isOnline.
        setOnline(false);
        // The provider's state is static, so it is reset here; otherwise rows, counts and the
        // unavailable flag would carry over from the previous test.
        Media.tables.clear();
        Media.queries.clear();
        Media.unavailable = false;
        // Registers the provider under the MediaStore authority, so media queries made through the
        // content resolver land in Media.query.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /**
     * Adds two albums, two artists and three songs: the first album and artist own the first two
     * songs, and the second own the third. Album 11 has art and album 12 has none.
     */
    private void deviceMusic() {
        Media.add("albums", BaseColumns._ID, 11L, AlbumColumns.ALBUM, "Harbour Lights", AlbumColumns.ARTIST, "Mira Vale", AlbumColumns.ALBUM_ART, "/sdcard/art/11.jpg");
        Media.add("albums", BaseColumns._ID, 12L, AlbumColumns.ALBUM, "Salt Roads", AlbumColumns.ARTIST, "Oren Fisk", AlbumColumns.ALBUM_ART, null);
        Media.add("artists", BaseColumns._ID, 21L, ArtistColumns.ARTIST, "Mira Vale");
        Media.add("artists", BaseColumns._ID, 22L, ArtistColumns.ARTIST, "Oren Fisk");
        song(31L, "Low Tide", 11L, 21L, LOW_TIDE);
        song(32L, "Pier Song", 11L, 21L, "/sdcard/Music/pier.mp3");
        song(33L, "Dust Mile", 12L, 22L, "/sdcard/Music/dust.mp3");
    }

    /**
     * Songs go in the "media" table, the last segment of the audio media uri. Names are derived
     * from ids: artist 21 and album 11 give the first pair of names, and any other id gives the
     * second pair.
     */
    private static void song(long id, String title, long album, long artist, String file) {
        Media.add("media", BaseColumns._ID, id, AudioColumns.TITLE, title, AudioColumns.ARTIST, artist == 21 ? "Mira Vale" : "Oren Fisk",
                AudioColumns.ALBUM, album == 11 ? "Harbour Lights" : "Salt Roads", AudioColumns.ALBUM_ID, album, AudioColumns.ARTIST_ID, artist, MediaColumns.DATA, file);
    }

    /** Starts the app, taps the bottom bar's centre button and opens what it starts. */
    private OfflineMusicActivity openOffline() {
        // Built through setup so the bar exists. The click only records a start intent, which
        // started then reads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("nav_centre").performClick();
        offline = started(main, OfflineMusicActivity.class);
        return offline.get();
    }

    /** The screen the last tap started, set up. */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        // Robolectric records a start request instead of launching the activity, and each recorded
        // intent is read once, so every tap needs its own started call. This throws if nothing was
        // started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, so its extras reach the new screen.
        ActivityController<T> next = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return next;
    }

    private static RecyclerView grid(Activity activity, int id) {
        RecyclerView grid = find(activity.getWindow().getDecorView(), id);
        // Waits until the list is visible and has child views, since its rows arrive after
        // loading.
        waitUntil("the page's rows", () -> shown(grid) && grid.getChildCount() > 0);
        return grid;
    }

    /**
     * Switches the pager page, then idles so the page now shown can load.
     */
    private static void swipeTo(Activity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.vp_offline_music)).setCurrentItem(page);
        idle();
    }

    private static void type(Activity activity, String text) {
        // The search item's action view is used only after it is expanded. setQuery with false
        // changes the text without submitting, so filtering must follow the text as it changes.
        shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
        idle();
    }

    /**
     * Taps a grid row and builds the screen it started, failing if a different screen was started.
     */
    private static <T extends Activity> T open(Activity from, RecyclerView grid, int row, Class<T> screen) {
        tapRow(grid, row);
        return started(from, screen).get();
    }

    /** Taps a song: it plays offline from its file. */
    private static void playsFile(Activity songs, int row, String file) {
        // Taps a row of the given screen's song list; the tap must start the player service rather
        // than play in place.
        tapRow(find(songs.getWindow().getDecorView(), R.id.rv_song_by_cat), row);
        // The service start is recorded but not run, so its intent is read here and run below.
        Intent play = shadowOf(songs).getNextStartedService();
        assertEquals("action.ACTION_PLAY", play.getAction());
        assertFalse(AppState.isOnline);
        // Registers the file with ShadowMediaPlayer, with a duration of 1000 ms and no preparation
        // delay, so the shadow player knows this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A new service is built for each call and started with the recorded play intent;
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        idle();
        assertTrue(PlayerService.isPlaying());
        // The current song's url matching the file path shows that the song played from the device
        // file.
        assertEquals(file, PlayerService.getCurrentSong().getUrl());
    }

    @Test
    public void albumsFilterAndOpenTheirDeviceSongsWhichPlay() {
        deviceMusic();
        OfflineMusicActivity activity = openOffline();
        ViewPager pager = activity.findViewById(R.id.vp_offline_music);
        // Joins the three page titles with spaces to check the pager's page order.
        assertEquals("Albums Artists Playlists", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        RecyclerView albums = grid(activity, R.id.rv_albums);
        // Each album row shows the album name and then its artist, in the provider's insertion
        // order.
        assertEquals(List.of("Harbour Lights", "Mira Vale", "Salt Roads", "Oren Fisk"), shownTexts(albums));
        // A lower-case query keeps only the second album, so matching ignores case.
        type(activity, "salt");
        assertEquals(List.of("Salt Roads", "Oren Fisk"), shownTexts(albums));
        // Row 0 of the filtered list is now the second album, so its screen opens titled with that
        // album.
        SongByOfflineActivity songs = open(activity, albums, 0, SongByOfflineActivity.class);
        assertEquals("Salt Roads", songs.getSupportActionBar().getTitle());
        RecyclerView list = songs.findViewById(R.id.rv_song_by_cat);
        // Only one song has album id 12.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(shownTexts(list).contains("Dust Mile"));
        playsFile(songs, 0, "/sdcard/Music/dust.mp3");
    }

    @Test
    public void artistsLoadWhenShownFilterAndOpenTheirDeviceSongs() {
        deviceMusic();
        OfflineMusicActivity activity = openOffline();
        // No artist query has run before the artists page is shown.
        assertNull(Media.queries.get("artists"));
        swipeTo(activity, 1);
        RecyclerView artists = grid(activity, R.id.rv_cat);
        assertEquals(List.of("Mira Vale", "Oren Fisk"), shownTexts(artists));
        // The filter matches on artist name and keeps only the first artist.
        type(activity, "mira");
        assertEquals(List.of("Mira Vale"), shownTexts(artists));
        SongByOfflineActivity songs = open(activity, artists, 0, SongByOfflineActivity.class);
        assertEquals("Mira Vale", songs.getSupportActionBar().getTitle());
        RecyclerView list = songs.findViewById(R.id.rv_song_by_cat);
        // Both songs with artist id 21 are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(shownTexts(list).containsAll(List.of("Low Tide", "Pier Song")));
        playsFile(songs, 0, LOW_TIDE);
    }

    @Test
    public void noDeviceMusicShowsNoDataWithoutRetryAndEachPageLoadsOnce() {
        // deviceMusic is not called, so every table is empty.
        OfflineMusicActivity activity = openOffline();
        View root = activity.getWindow().getDecorView();
        String[] messages = {"No albums found", "No artists found", "No playlists found"};
        int[] lists = {R.id.rv_albums, R.id.rv_cat, R.id.rv_myplaylist};
        // Two passes through all three pages: the second pass must show the same empty messages
        // without querying again.
        for (int round = 0; round < 2; round++) {
            for (int page = 0; page < 3; page++) {
                swipeTo(activity, page);
                // The empty view is looked up through the list's parent, since each page has its
                // own.
                View empty = ((View) find(root, lists[page]).getParent()).findViewById(R.id.fl_empty);
                String message = messages[page];
                waitUntil(message, () -> shownTexts(empty).contains(message));
                // Empty device music offers no retry button.
                assertFalse(shown(empty.findViewById(R.id.btn_empty_try)));
            }
        }
        // Over both passes, each media table was queried exactly once. No count is checked for
        // playlists, which come from the database.
        assertEquals(Integer.valueOf(1), Media.queries.get("albums"));
        assertEquals(Integer.valueOf(1), Media.queries.get("artists"));
    }

    @Test
    public void anUnavailableMediaStoreShowsNoAlbums() {
        // Every query now returns a null cursor, which the albums page must show as empty.
        Media.unavailable = true;
        View root = openOffline().getWindow().getDecorView();
        waitUntil("No albums found", () -> shownTexts(root).contains("No albums found"));
    }

    @Test
    public void artistsLoadWhenTheirPageIsTheOneShownFirst() {
        deviceMusic();
        // Created but not started, so the current page can be set before the page fragments start.
        offline = Robolectric.buildActivity(OfflineMusicActivity.class).create();
        ((ViewPager) offline.get().findViewById(R.id.vp_offline_music)).setCurrentItem(1);
        // Finishes the lifecycle by hand with artists already the current page; the artists must
        // still load even though no swipe happens.
        offline.start().postCreate(null).resume().visible();
        assertEquals(List.of("Mira Vale", "Oren Fisk"), shownTexts(grid(offline.get(), R.id.rv_cat)));
    }

    @Test
    public void offlinePlaylistsMadeOrDeletedElsewhereShowOnReturn() {
        OfflineMusicActivity activity = openOffline();
        swipeTo(activity, 2);
        RecyclerView grid = find(activity.getWindow().getDecorView(), R.id.rv_myplaylist);
        View empty = ((View) grid.getParent()).findViewById(R.id.fl_empty);
        // The page shows as empty before any offline playlist exists.
        assertTrue(shownTexts(empty).contains("No playlists found"));
        // Writes directly to the database, without going through the screen.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The second argument false makes the playlist offline; later tests show that playlists
        // made with true stay off this page.
        db.createPlaylist("Evening", false); // from a song screen's bar
        // Pausing and resuming the screen must reload the list.
        offline.pause().resume();
        idle();
        // Each row shows the playlist name and then its song count, with "songs" in the plural.
        assertEquals(List.of("Evening", "0 songs"), shownTexts(grid));
        assertFalse(shown(empty));
        // Deleted without the screen's knowledge; switching away and back must reload the list as
        // well.
        db.deletePlaylist(db.getPlaylists(false).get(0).getId());
        swipeTo(activity, 1);
        swipeTo(activity, 2);
        assertTrue(shownTexts(empty).contains("No playlists found"));
    }

    @Test
    public void offlinePlaylistsAddReloadAndOpenTheirSongsWhichPlay() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The first element of what createPlaylist returns supplies the new playlist's id.
        String trip = db.createPlaylist("Road Trip", false).get(0).getId();
        // The same id and file path as the first device song, so playing it from the playlist uses
        // that file.
        Song lowTide = new Song("31", "Low Tide", "Mira Vale", "Harbour Lights");
        lowTide.setUrl(LOW_TIDE);
        db.addSongToPlaylist(trip, lowTide);
        // An online playlist, which must not appear on the offline page.
        db.createPlaylist("Server Mix", true);
        OfflineMusicActivity activity = openOffline();
        swipeTo(activity, 2);
        RecyclerView grid = grid(activity, R.id.rv_myplaylist);
        // Only the offline playlist appears, with a singular count.
        assertEquals(List.of("Road Trip", "1 song"), shownTexts(grid));

        find(activity.getWindow().getDecorView(), R.id.button_add_myplaylist).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing add before a name is typed leaves the dialog showing.
        dialog.findViewById(R.id.button_addplay_add).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText("Evening");
        // With a name entered, add closes the dialog and shows a toast.
        dialog.findViewById(R.id.button_addplay_add).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Playlist added", ShadowToast.getTextOfLatestToast());
        // The new playlist appears after the existing one, with no songs.
        assertEquals(List.of("Road Trip", "1 song", "Evening", "0 songs"), shownTexts(grid));

        // Index 1 is taken as the new playlist, following the order shown above.
        ArrayList<Playlist> lists = db.getPlaylists(false);
        db.addSongToPlaylist(lists.get(1).getId(), lowTide);
        // Resuming picks up the changed song count.
        offline.pause().resume();
        idle();
        assertEquals(List.of("Road Trip", "1 song", "Evening", "1 song"), shownTexts(grid));
        // Created while the page is shown; leaving the page and coming back picks it up.
        db.createPlaylist("Night Walk", false);
        swipeTo(activity, 1);
        swipeTo(activity, 2);
        // Scrolled to the end in case the new row lies below the visible area.
        scrollToEnd(grid);
        assertTrue(shownTexts(grid).contains("Night Walk"));

        // Row 0 is the first playlist, which holds only the one song.
        SongByOFFPlaylistActivity songs = open(activity, grid, 0, SongByOFFPlaylistActivity.class);
        assertEquals("Road Trip", songs.getSupportActionBar().getTitle());
        playsFile(songs, 0, LOW_TIDE);
    }

    @Test
    public void aPlayingDeviceSongGoesFromTheBarIntoAnOfflinePlaylistAndPlaysFromThere() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Both an online and an offline playlist exist, so the chooser's filtering can be checked.
        db.createPlaylist("Road Trip", true);
        db.createPlaylist("Workbench", false);
        deviceMusic();
        OfflineMusicActivity activity = openOffline();
        // Row 0 of albums is the first album, whose first song is expected to be the LOW_TIDE
        // file.
        SongByOfflineActivity songs = open(activity, grid(activity, R.id.rv_albums), 0, SongByOfflineActivity.class);
        playsFile(songs, 0, LOW_TIDE);
        // The now-playing bar's add-to-playlist control on the song screen, pressed while that
        // song plays.
        songs.findViewById(R.id.np_add_playlist).performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, choices.getCount()); // the offline playlist, not the online "Road Trip"
        assertEquals("Workbench", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        // Shown again, the playlists page must reflect the added song.
        swipeTo(activity, 2);
        RecyclerView playlists = grid(activity, R.id.rv_myplaylist);
        assertEquals(List.of("Workbench", "1 song"), shownTexts(playlists));
        // The stored song keeps its file path, so playing from the playlist uses the device file
        // again.
        playsFile(open(activity, playlists, 0, SongByOFFPlaylistActivity.class), 0, LOW_TIDE);
    }
}
