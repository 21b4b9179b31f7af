/*
 * Runs the home screen. onCreate places DashboardFragment in R.id.fragment, and each drawer row
 * opens its screen in the same container on the back stack. openFromDrawer hides what is shown,
 * adds the new fragment under the row's text and uses that text as the title. onBackPressed closes
 * an open drawer first; otherwise it pops the back stack and restores the title through
 * showTopTitle. The ActionBarDrawerToggle is wired in onCreate, synced in onPostCreate, and fed
 * configuration changes and menu taps so the home button works the drawer.
 */
package com.norsalix.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsalix.fragments.DashboardFragment;
import com.norsalix.fragments.DownloadsFragment;
import com.norsalix.fragments.FavoritesFragment;
import com.norsalix.fragments.MyPlaylistFragment;
import com.norsalix.fragments.PlaylistFragment;

/**
 * Start screen: R.id.fragment holds DashboardFragment, above the now-playing bar. The drawer
 * opens the screens nothing else reaches: Playlists, My playlists, Favourites, Downloads.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set in onCreate and used by every later method, so none of them may run before onCreate.
     */
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        // The two string resources are the descriptions the toggle gives the drawer indicator when
        // opening and closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.nav_open, R.string.nav_close);
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One listener serves all four rows; openFromDrawer tells them apart by view id.
        View.OnClickListener navListener = this::openFromDrawer;
        findViewById(R.id.nav_playlists).setOnClickListener(navListener);
        findViewById(R.id.nav_my_playlists).setOnClickListener(navListener);
        findViewById(R.id.nav_favourites).setOnClickListener(navListener);
        findViewById(R.id.nav_downloads).setOnClickListener(navListener);

        // On recreation the fragment manager restores the dashboard itself, so adding only on a
        // fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new DashboardFragment(), getString(R.string.home)).commit();
        }
    }

    /** Adds the picked screen over the shown one, on the back stack. */
    private void openFromDrawer(View item) {
        Fragment fragment;
        int id = item.getId();
        if (id == R.id.nav_playlists) {
            fragment = new PlaylistFragment();
        } else if (id == R.id.nav_my_playlists) {
            fragment = new MyPlaylistFragment();
        } else if (id == R.id.nav_favourites) {
            fragment = new FavoritesFragment();
        } else {
            fragment = new DownloadsFragment();
        }
        // The row must be a TextView; its text becomes the fragment tag, the back-stack name and
        // the title, which showTopTitle reads back later.
        String title = ((TextView) item).getText().toString();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Hiding instead of replacing keeps the dashboard and earlier screens alive; popping the
        // entry undoes both the hide and the add.
        for (Fragment shown : manager.getFragments()) {
            if (shown.getId() == R.id.fragment && shown.isVisible()) {
                transaction.hide(shown);
            }
        }
        transaction.add(R.id.fragment, fragment, title).addToBackStack(title).commit();
        getSupportActionBar().setTitle(title);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; other items go on to the
        // base class.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open drawer and pops nothing.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // Called after the pop, so the title follows the screen now on top.
            showTopTitle();
        }
    }

    /** The title of the screen back on top: its back-stack name, else the dashboard tab's tag. */
    private void showTopTitle() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        Fragment tab = manager.findFragmentById(R.id.fragment_dash);
        // Example: open Playlists, then Favourites; count is 2 and the title is the Favourites row
        // text. After two backs, count is 0 and the title falls back to the tag of the fragment in
        // R.id.fragment_dash; if there is none, the title is left as it was.
        String title = count > 0 ? manager.getBackStackEntryAt(count - 1).getName() : tab != null ? tab.getTag() : null;
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
