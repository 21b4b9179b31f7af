/*
 * Runs one search for the query in AppState.searchQuery and shows the songs, artists and albums
 * from that single reply in three horizontal rows, each with a count. Submitting a query stores
 * the space-encoded text, empties the three lists and calls loadResults, whose SongSearchTask
 * callback appends the reply, sets the counts and rebuilds all three adapters in bindAdapters
 * before refreshVisibility picks which rows or which error layout to show. Tapping a song copies
 * the song list into AppState's play queue and starts PlayerService; tapping an artist or album
 * passes its index and a type string to ConnectionHelper.handleClick, and onPlay opens
 * SongByCatActivity. The "see all" texts add a dedicated search fragment to the back stack.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.AlbumAdapter2;
import com.norsalix.adapters.ArtistAdapter2;
import com.norsalix.adapters.SongAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.callbacks.MixedResultListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Album;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;
import com.norsalix.player.MainActivity;
import com.norsalix.player.PlayerService;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.tasks.SongSearchTask;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private ArrayList<Song> songs;
    private SongAdapter songAdapter;
    private ArtistAdapter2 artistAdapter;
    private AlbumAdapter2 albumAdapter;
    private SearchView searchView;
    private CircularProgressBar progressBar;
    private ConnectionHelper searchHelper;
    private RecyclerView songsRecycler;
    /**
     * Row containers that refreshVisibility shows or hides one by one according to the size of
     * each list.
     */
    private LinearLayout songsLayout;
    private LinearLayout artistsLayout;
    private LinearLayout albumsLayout;
    /**
     * Each shows its list's item count in brackets, e.g. "(5)".
     */
    private TextView songCountText;
    private TextView artistCountText;
    private TextView albumCountText;
    private RecyclerView artistsRecycler;
    private RecyclerView albumsRecycler;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private LinearLayout resultsLayout;
    private FrameLayout emptyLayout;
    /**
     * Picks the error layout in refreshVisibility; set to the no-data string on every successful
     * reply, so an all-empty result shows the no-data layout.
     */
    private String errorMessage;
    private TextView songsAllText;
    private TextView albumsText;
    private TextView artistsText;
    /** Counts the requests sent, so that only the newest one's reply is shown. */
    private int searches;

    // Search listener
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            // Check if connected to internet
            if (searchHelper.isConnected()) {

                // Start a new search
                AppState.searchQuery = query.replace(" ", "%20");
                // All three lists are emptied before the request, so the reply replaces the
                // previous results rather than extending them.
                songs.clear();
                artists.clear();
                albums.clear();
                // Adapters are null until the first reply is bound; notifying empties the rows at
                // once.
                if (songAdapter != null) songAdapter.notifyDataSetChanged();
                if (albumAdapter != null) albumAdapter.notifyDataSetChanged();
                if (artistAdapter != null) artistAdapter.notifyDataSetChanged();
                loadResults();

            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }
    };

    // Load search results
    private void loadResults() {

        // Check if connected to internet
        if (searchHelper.isConnected()) {

            // Start song search task
            final int search = ++searches;
            // The captured count is what onResult compares with searches.
            new SongSearchTask(new MixedResultListener() {

                @Override
                public void onComplete() {

                    // Hides both the results and the empty layout, so only the spinner shows while
                    // waiting.
                    songs.clear();
                    emptyLayout.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String status, ArrayList<Song> songs2, ArrayList<Artist> artists2, ArrayList<Album> albums2) {
                    // A newer search has been sent since: its reply alone fills the lists.
                    if (search != searches) return;

                    // Check if attached
                    if (getActivity() != null) {

                        // Check if success
                        if (status.equals("1")) {

                            // Set first so that, if all three lists come back empty,
                            // refreshVisibility, reached through bindAdapters, shows the no-data
                            // layout.
                            errorMessage = getString(R.string.err_no_data_found);
                            // Example: a reply of 3 songs, 0 artists and 5 albums sets the counts
                            // to "(3)", "(0)" and "(5)", and the artists row is then hidden.
                            songs.addAll(songs2);
                            artists.addAll(artists2);
                            albums.addAll(albums2);

                            // Set album count
                            albumCountText.setText("(" + albums.size() + ")");

                            // Set artist count
                            artistCountText.setText("(" + artists.size() + ")");

                            // Set song count
                            songCountText.setText("(" + songs.size() + ")");

                            // Builds new adapters for all three rows on every successful reply.
                            bindAdapters();
                        } else {
                            // A status other than "1" shows the server error layout, but only when
                            // all three lists are empty.
                            errorMessage = getString(R.string.err_server);
                            refreshVisibility();
                        }
                    }

                    // Outside the attached check, so the spinner is hidden for every reply to the
                    // newest search.
                    progressBar.setVisibility(View.GONE);
                }
            }, searchHelper.buildRequest("song_search", 1, "", "", AppState.searchQuery, "",
                    "", "", "", "", "", "", "", "", "", "", "", null)).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            refreshVisibility();
        }
    }

    // Load adapters with data
    private void bindAdapters() {

        // Set song adapter
        songAdapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onNone() { }

            // The tapped position indexes the whole song list, e.g. tapping the third song plays
            // index 2 of a queue holding every song result.
            @Override
            public void onItemClick(int position) {

                // Mark the queue as set
                AppState.isNewQueue = true;

                // Save playlist in state
                AppState.queue.clear();
                // Copying into AppState.queue means a later search that clears songs does not
                // empty the play queue.
                AppState.queue.addAll(songs);
                AppState.sourceName = "search";

                // Set the to be played flag
                AppState.isOnline = true;

                // Save the to be played item index
                AppState.playPosition = position;

                // Play selected track
                Intent playIntent = new Intent(getActivity(), PlayerService.class);
                // The service gets no extras; what to play comes from the AppState fields set
                // above.
                playIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(playIntent);
            }
        });
        // Songs use the same horizontal row layout as artists and albums.
        songsRecycler.setAdapter(songAdapter);


        // Set artist adapter
        artistAdapter = new ArtistAdapter2(artists);
        artistsRecycler.setAdapter(artistAdapter);

        // Set albums adapter
        albumAdapter = new AlbumAdapter2(albums);
        albumsRecycler.setAdapter(albumAdapter);

        // Runs after all three adapters are attached, so the rows it shows already have their
        // data.
        refreshVisibility();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        View root=inflater.inflate(R.layout.activity_search, group, false);

        // function is compared with the same strings passed to handleClick below. Any other
        // value opens SongByCatActivity with no extras.
        searchHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            // Positions index the artists and albums fields directly.
            @Override
            public void onPlay(int position, String function) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                if (function.equals(getString(R.string.artist))) {
                    intent.putExtra("type", getString(R.string.artist));
                    intent.putExtra("id", artists.get(position).getId());
                    intent.putExtra("name", artists.get(position).getName());
                } else if (function.equals(getString(R.string.albums))) {
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(position).getId());
                    intent.putExtra("name", albums.get(position).getName());
                }
                startActivity(intent);
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search));

        // Create the result lists
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();

        // Load ad
        LinearLayout adLayout1 = root.findViewById(R.id.ll_adView);
        // Both ad slots are handed to showAdView.
        LinearLayout adLayout2 = root.findViewById(R.id.ll_adView2);
        searchHelper.showAdView(adLayout1);
        searchHelper.showAdView(adLayout2);

        emptyLayout = root.findViewById(R.id.fl_empty);
        progressBar = root.findViewById(R.id.pb_search);
        artistsRecycler = root.findViewById(R.id.rv_search_artist);
        // Each RecyclerView gets its own LinearLayoutManager, since one layout manager can be
        // attached to only one RecyclerView at a time.
        LinearLayoutManager h_layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistsRecycler.setLayoutManager(h_layoutManager);
        artistsRecycler.setItemAnimator(new DefaultItemAnimator());
        artistsRecycler.setHasFixedSize(true);

        albumsRecycler = root.findViewById(R.id.rv_search_albums);
        h_layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumsRecycler.setLayoutManager(h_layoutManager);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        songsRecycler = root.findViewById(R.id.rv_search_songs);
        h_layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songsRecycler.setLayoutManager(h_layoutManager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        resultsLayout = root.findViewById(R.id.ll_search);
        songsLayout = root.findViewById(R.id.ll_search_song);
        artistsLayout = root.findViewById(R.id.ll_search_artist);
        albumsLayout = root.findViewById(R.id.ll_search_albums);
        artistCountText = root.findViewById(R.id.tv_search_artist_tot);
        albumCountText = root.findViewById(R.id.tv_search_albums_tot);
        songCountText = root.findViewById(R.id.tv_search_songs_tot);
        artistsText = root.findViewById(R.id.tv_search_artist);
        songsAllText = root.findViewById(R.id.tv_search_songs_all);
        albumsText = root.findViewById(R.id.tv_search_albums);

        // Item click listener for horizontal recycler
        artistsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int index) {
                // This string is what onPlay compares to read from the artists list.
                searchHelper.handleClick(index, getString(R.string.artist));
            }
        }));

        // Item click listener for horizontal recycler
        albumsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int index) {
                // Likewise makes onPlay read from the albums list.
                searchHelper.handleClick(index, getString(R.string.albums));
            }
        }));

        // Set click listeners
        songsAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide current and show the song search fragment
                SongSearchFragment songSearchFragment = new SongSearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment whose index in getFragments equals the back stack depth, e.g.
                // index 0 when nothing is on the back stack yet.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                // The new fragment goes into the same container, tagged with the name also used
                // for its back stack entry, so pressing Back removes it and shows the hidden
                // fragment again.
                transaction.add(R.id.fragment, songSearchFragment, getString(R.string.search_songs));

                // Add the transaction to the back stack
                transaction.addToBackStack(getString(R.string.search_songs));

                // Commit the transaction
                transaction.commit();
            }
        });


        // Set click listeners
        artistsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide current and show the artist search fragment
                ArtistSearchFragment artistSearchFragment = new ArtistSearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Same hide-by-depth step as for the song list.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, artistSearchFragment, getString(R.string.search_artist));

                // Add the transaction to the back stack
                transaction.addToBackStack(getString(R.string.search_artist));

                // Commit the transaction
                transaction.commit();
            }
        });

        // Set click listeners
        albumsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide current and show the album search fragment
                AlbumSearchFragment albumSearchFragment = new AlbumSearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                // AlbumSearchFragment starts its first load with AppState.searchQuery, so it lists
                // albums for the query already searched here.
                transaction.add(R.id.fragment, albumSearchFragment, getString(R.string.search_albums));

                // Add the transaction to the back stack
                transaction.addToBackStack(getString(R.string.search_albums));

                // Commit the transaction
                transaction.commit();
            }
        });

        // The first load uses whatever AppState.searchQuery already holds when the fragment is
        // created.
        loadResults();
        setHasOptionsMenu(true);
        return root;
    }

    public void refreshVisibility() {
        // Results show if any list has items; each row is then shown or hidden on its own, e.g. 0
        // songs, 2 artists and 0 albums shows only the artists row.
        if (songs.size() > 0 || albums.size() > 0 || artists.size() > 0) {

            // Show result layout
            resultsLayout.setVisibility(View.VISIBLE);

            // Hide or show song layout
            if (songs.size() > 0) {
                songsLayout.setVisibility(View.VISIBLE);
            } else {
                songsLayout.setVisibility(View.GONE);
            }

            // Hide or show artist layout
            if (artists.size() > 0) {
                artistsLayout.setVisibility(View.VISIBLE);
            } else {
                artistsLayout.setVisibility(View.GONE);
            }

            // Hide or show album layout
            if (albums.size() > 0) {
                albumsLayout.setVisibility(View.VISIBLE);
            } else {
                albumsLayout.setVisibility(View.GONE);
            }

        } else {

            // Show empty layout
            emptyLayout.setVisibility(View.VISIBLE);
            // Removes the previous error view so only one is shown.
            emptyLayout.removeAllViews();

            // Inflate appropriate layout
            LayoutInflater viewInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;

            // Each path that reaches this branch first sets errorMessage to one of these three
            // strings.
            if (errorMessage.equals(getString(R.string.err_no_data_found))) {
                layout = viewInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = viewInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = viewInflater.inflate(R.layout.layout_err_server, null);
            }
            TextView errMsg = layout.findViewById(R.id.tv_empty_msg);
            errMsg.setText(errorMessage);

            layout.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Retry reruns the whole search with the stored query.
                    loadResults();
                }
            });

            emptyLayout.addView(layout);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items so only the search menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Kept in a field; submitted queries reach searchListener above.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }
}
