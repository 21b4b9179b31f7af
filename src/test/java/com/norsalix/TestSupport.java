/*
 * Helpers that let Robolectric tests drive the real screens. resetApp clears the process-wide
 * statics between tests, and setOnline switches the connectivity that ConnectionHelper reads.
 * tapRow and the scroll helpers feed the list the touches and scrolls that
 * RecyclerItemClickListener and EndlessScrollListener react to. waitUntil keeps draining the main
 * looper while results arrive from other threads.
 */
package com.norsalix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.utils.AppState;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app's tasks talk to the server stand-in on real background threads, so tests
 * run the main looper until what they wait for shows up.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** A fresh start: empty shared state and a new event bus (statics outlive a test). */
    public static void resetApp() throws Exception {
        AppState.queue.clear();
        AppState.sourceName = "";
        AppState.isNewQueue = false;
        AppState.playPosition = 0;
        AppState.isOnline = true;
        AppState.searchQuery = "";
        AppState.offlineAlbums.clear();
        AppState.artists.clear();
        AppState.isFavorites = false;
        // EventBus.getDefault() builds a new instance when defaultInstance is null, so clearing
        // the field drops every registration and sticky event left by earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // A 15-second deadline. The condition is checked after each idle, so a condition that is
        // already true returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause gives background threads time to post their results before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes ConnectionHelper.isConnected report offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps the row at that adapter position as a finger would (down, up at its centre). */
    public static void tapRow(RecyclerView list, int position) {
        // Scrolling and idling first lays the row out, so its view holder exists and has real
        // bounds.
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 10 ms apart, form a single tap for GestureDetector, so
        // RecyclerItemClickListener reports it on the up event.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Scrolls to the last row, which asks the screen for its next page. */
    public static void scrollToEnd(RecyclerView list) {
        // Targets the last adapter position; the idle lets the resulting onScrolled calls run.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    /** Scrolls to the last row offline (no page can come), then, back online, up and down to it again. */
    public static void scrollToEndOfflineThenOnline(RecyclerView list) {
        setOnline(false);
        scrollToEnd(list);
        setOnline(true);
        // Scrolling to the top in between makes the return to the end a new scroll, so
        // EndlessScrollListener sees its last row again.
        list.scrollToPosition(0);
        idle();
        scrollToEnd(list);
    }

    /** Lets Robolectric's MediaPlayer play the catalogue's song files (s01 to s36). */
    public static void allowCatalogueMedia() {
        for (int i = 1; i <= 36; i++) {
            // Registers each file with a 1000 ms duration and no preparation delay; %02d pads the
            // number, so 7 becomes s07.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format("http://localhost:8089/media/s%02d.wav", i)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The texts of the views that show, in layout order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk stops there. Texts are gathered depth
        // first, parents before children, and empty ones are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static <T extends View> T find(View root, int id) {
        // T is inferred from the caller, so an expected type that doesn't match fails with
        // ClassCastException at the call site.
        T view = root.findViewById(id);
        assertNotNull("no view " + id, view);
        return view;
    }
}
