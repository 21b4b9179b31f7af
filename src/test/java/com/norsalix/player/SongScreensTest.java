/*
 * Robolectric tests of the song screens for a category and a server playlist, opened from
 * MainActivity's grids or from a built intent. They check titles, paged loading into the rows and
 * into the shared AppState queue, the play intent and the source details kept in AppState. They
 * also check the error views: offline, a server error with retry, and a refused id.
 * ApiTaskTest.reroute changes the server responses, so restore runs after every test.
 */
package com.norsalix.player;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.tasks.ApiTaskTest;
import com.norsalix.utils.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The songs of a category and of a server playlist: title, pages, play; the error rules. */
@RunWith(RobolectricTestRunner.class)
public class SongScreensTest {
    @Before
    public void start() throws Exception {
        resetApp();
        setOnline(true);
    }

    @After
    public void end() {
        // Runs even when a test fails midway, so a rerouting never carries into the next test.
        ApiTaskTest.restore();
    }

    /** From the app's start, taps the grid's first cell and opens the screen it asks for. */
    static <T extends AppCompatActivity> T open(int gridId, Class<T> type) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Categories are reached through bar item 2; any other grid is reached through the
        // playlists navigation item.
        if (gridId == R.id.rv_cat) root.findViewWithTag("nav_item_2").performClick();
        else root.findViewById(R.id.nav_playlists).performClick();
        idle();
        RecyclerView cells = root.findViewById(gridId);
        // Waits only for an adapter to be set before tapping the first cell.
        waitUntil("the grid", () -> cells.getAdapter() != null);
        tapRow(cells, 0);
        // Built from the recorded intent, so the type and id extras reach the screen.
        return Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    static RecyclerView rows(AppCompatActivity screen, int count) {
        RecyclerView rows = screen.findViewById(R.id.rv_song_by_cat);
        // Waits for an exact count, so it keeps waiting both before a page arrives and after too
        // many rows.
        waitUntil(count + " songs", () -> rows.getAdapter().getItemCount() == count);
        return rows;
    }

    @Test
    public void categorySongsPlayAndQueueGrows() {
        AppCompatActivity screen = open(R.id.rv_cat, SongByCatActivity.class);
        assertEquals("Chill", screen.getSupportActionBar().getTitle());
        RecyclerView rows = rows(screen, 6);
        assertEquals("Lamps on the Water", shownTexts(rows).get(0));
        tapRow(rows, 1);
        assertEquals("action.ACTION_PLAY", shadowOf(screen).getNextStartedService().getAction());
        // Source name, position and queue size joined with spaces: the tap hands the first page of
        // six to the queue, at position 1.
        assertEquals("Categories:c1 1 6", AppState.sourceName + " " + AppState.playPosition + " " + AppState.queue.size());
        scrollToEnd(rows);
        // Scrolling loads the next page, which adds two songs to the queue, giving 8.
        waitUntil("the queue to grow", () -> AppState.queue.size() == 8);
    }

    @Test
    public void serverPlaylistSongsPlay() {
        AppCompatActivity screen = open(R.id.rv_albums, SongByServerPlaylistActivity.class);
        assertEquals("Editors' Picks", screen.getSupportActionBar().getTitle());
        RecyclerView rows = rows(screen, 6);
        scrollToEnd(rows);
        // A second page of six arrives; row 9 is in it, and the queue holds all twelve songs.
        tapRow(rows(screen, 12), 9);
        assertEquals("Playlist:p1 9 12 Night Orchard", AppState.sourceName + " " + AppState.playPosition + " "
                + AppState.queue.size() + " " + AppState.queue.get(9).getTitle());
    }

    @Test
    public void errorsRetryAndRefusal() throws Exception {
        // Built directly so the extras can be changed later in the test.
        Intent chill = new Intent(RuntimeEnvironment.getApplication(), SongByCatActivity.class)
                .putExtra("type", "Categories").putExtra("id", "c1");
        // Offline on the first load, the screen shows the no-connection message with a Retry
        // button.
        setOnline(false);
        SongByCatActivity screen = Robolectric.buildActivity(SongByCatActivity.class, chill).setup().get();
        View empty = screen.findViewById(R.id.fl_empty);
        assertEquals("[No internet connection, Retry]", shownTexts(empty).toString());
        setOnline(true);
        // Rerouted with null, the next request ends in the server error message.
        ApiTaskTest.reroute(null);
        find(empty, R.id.btn_empty_try).performClick();
        waitUntil("server error", () -> shownTexts(empty).contains("Server error, please try again"));
        ApiTaskTest.restore();
        find(empty, R.id.btn_empty_try).performClick();
        assertEquals("Lamps on the Water", shownTexts(rows(screen, 6)).get(0)); // page 1 again
        // putExtra changes the same intent; the unknown id is refused and reported in a dialog
        // rather than in the empty view.
        Robolectric.buildActivity(SongByCatActivity.class, chill.putExtra("id", "c404")).setup();
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("[Unauthorized access, unknown category id: c404, OK]",
                shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
    }
}
