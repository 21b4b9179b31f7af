/*
 * Shows the device's albums, artists and offline playlists as three swiped pages in a ViewPager.
 * The three fragments are built once in onCreate and handed out by position from one array, with
 * titles from a parallel array, so both arrays must keep the same order and length. Up closes the
 * screen.
 */
package com.norsalix.player;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norsalix.fragments.AlbumsFragment2;
import com.norsalix.fragments.ArtistsFragment2;
import com.norsalix.fragments.MyPlaylistFragment2;

/**
 * The device's music: pages of albums, artists and offline playlists. Each page loads when it is
 * told it is visible (setUserVisibleHint).
 */
public class OfflineMusicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_music);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Each fragment gets its page index, and getItem returns these same instances rather than
        // new ones.
        final Fragment[] pages = {AlbumsFragment2.newInstance(0), ArtistsFragment2.newInstance(1),
                MyPlaylistFragment2.newInstance(2)};
        final int[] titles = {R.string.albums, R.string.artist, R.string.offline_playlists};
        ViewPager pager = findViewById(R.id.vp_offline_music);
        // Pages load once and keep their grid only in the view they had, so none may lose it.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
