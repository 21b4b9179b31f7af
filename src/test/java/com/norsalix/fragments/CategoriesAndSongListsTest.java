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

import java.util.Arrays;
import java.util.List;

/** Categories, Latest, all songs and the server's playlists, from the app's start on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesAndSongListsTest {
    MainActivity app;
    View root;

    @Before
    public void start() throws Exception {
        resetApp();
        setOnline(true);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = app.getWindow().getDecorView();
    }

    @After
    public void end() {
        ApiTaskTest.restore();
    }

    /** Waits until the list shows count rows (a loading footer counts). */
    RecyclerView list(View in, int id, int count) {
        idle();
        RecyclerView list = find(in, id);
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    void search(String text, boolean submit) {
        MenuItem item = shadowOf(app).getOptionsMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, submit);
        idle();
    }

    void tab(int index) {
        root.findViewWithTag("nav_item_" + index).performClick();
    }

    List<String> empty(String... texts) {
        waitUntil(texts[0], () -> shownTexts(find(root, R.id.fl_empty)).contains(texts[0]));
        return shownTexts(find(root, R.id.fl_empty));
    }

    @Test
    public void categoriesPageFilterAndOpen() {
        tab(2);
        RecyclerView grid = list(root, R.id.rv_cat, 7); // six and the loading footer
        assertEquals("Chill", shownTexts(grid).get(0));
        scrollToEnd(grid);
        list(root, R.id.rv_cat, 9);
        scrollToEnd(grid); // an empty page: the footer goes
        list(root, R.id.rv_cat, 8);
        search("night", false);
        waitUntil("the filter", () -> grid.getAdapter().getItemCount() == 1);
        tapRow(grid, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.norsalix.player.SongByCatActivity Categories c2 Late Night", open.getComponent().getClassName() + " "
                + open.getStringExtra("type") + " " + open.getStringExtra("id") + " " + open.getStringExtra("name"));
    }

    @Test
    public void latestPagesFilterAndPlay() {
        tab(3);
        RecyclerView rows = list(root, R.id.rv_latest, 6);
        assertEquals("Deep Blue Loop", shownTexts(rows).get(2)); // newest first
        scrollToEnd(rows);
        list(root, R.id.rv_latest, 12);
        search("meridian", false);
        waitUntil("the filter", () -> rows.getAdapter().getItemCount() == 4);
        tapRow(rows, 2); // Meridian Line, 7th of the list
        System.out.println("DBG2 " + AppState.sourceName + AppState.playPosition);
        assertEquals("action.ACTION_PLAY", shadowOf(app).getNextStartedService().getAction());
        assertEquals("lat 6 12", AppState.sourceName + " " + AppState.playPosition + " " + AppState.queue.size());
        search("", false);
        scrollToEnd(list(root, R.id.rv_latest, 12));
        waitUntil("the queue to grow", () -> AppState.queue.size() == 18);
    }
}
