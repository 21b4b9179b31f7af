/*
 * Song search screen. search() resets paging and starts page 1 of the stored query, loadSongs()
 * fetches the current page through SongsLoader, and the endless-scroll callback appends a null
 * loading row before fetching the next page. These share page, endReached, loading and the
 * searches counter. Each request remembers the counter value it started with, and onResult drops
 * replies from an older search. Results go into songs, which FavoritesAdapter filters and shows
 * and which also extends the play queue.
 */
package com.norsalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.FavoritesAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.callbacks.SongListResultListener;
import com.norsalix.model.Song;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.player.SongListActivity;
import com.norsalix.tasks.SongsLoader;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

/**
 * Paged song results for AppState.searchQuery; more pages load as the list scrolls, with a
 * loading row meanwhile. The search box starts a new search. A tap plays from the results.
 */
public class SongSearchFragment extends Fragment {
    /**
     * The caller's list for the adapter; a trailing null is the loading row.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    private ConnectionHelper connection;
    private SongListActivity.SongChangeListener songChanges;
    private EndlessScrollListener scrollListener;
    /** The query the list holds results of, and how many searches began (a late page is dropped). */
    private String query;
    private int searches;
    /** The next page to ask for; it rises only when a page brought songs. */
    private int page = 1;
    /**
     * Set by an empty page; blocks further scroll loads until search() clears it.
     */
    private boolean endReached;
    /**
     * True from the scroll trigger or the request start until its reply or an offline failure;
     * blocks overlapping page loads.
     */
    private boolean loading;

    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            if (connection.isConnected()) {
                // The stored query keeps %20 where the typed text had spaces.
                AppState.searchQuery = text.replace(" ", "%20");
                search();
            } else {
                // Offline: the current results and query stay as they were.
                Toast.makeText(getActivity(), R.string.err_internet_not_conn, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Returns false, so typing alone starts no search.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_songs));
        connection = new ConnectionHelper(getActivity(), null);
        progressBar = root.findViewById(R.id.pb_song_by_cat);
        emptyView = root.findViewById(R.id.fl_empty);
        recyclerView = root.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FavoritesAdapter(getActivity(), songs, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is already an index into songs, because FavoritesAdapter maps it
                // through listIndex.
                SongListActivity.play(getActivity(), songs, "search:" + query, position, true);
            }

            @Override
            public void onNone() {
            }
        }, "online");
        recyclerView.setAdapter(adapter);
        songChanges = new SongListActivity.SongChangeListener(adapter);
        recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                if (!endReached && !loading) {
                    // Set before posting, so more scroll callbacks that arrive before the post
                    // runs add no second loading row.
                    loading = true;
                    // Not in the scroll callback: the list may not change there.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            songs.add(null);
                            // The insertion notify filters again, and with an empty filter the
                            // null stays as a loading row.
                            adapter.notifyItemInserted(songs.size() - 1);
                            loadSongs();
                        }
                    });
                }
            }
        });
        search();
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        AppEventBus.getBus().register(songChanges);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(songChanges);
        super.onStop();
    }

    /** Starts again with the first page of AppState.searchQuery. */
    private void search() {
        query = AppState.searchQuery;
        // Raising the counter makes any reply still in flight for the old search be ignored.
        searches++;
        page = 1;
        endReached = false;
        scrollListener.reset();
        songs.clear();
        recyclerView.setAdapter(adapter); // set again: the new results lay out from their first row
        loadSongs();
    }

    private void loadSongs() {
        if (!connection.isConnected()) {
            // Offline: remove the loading row and clear the flag, so no load stays marked as
            // running.
            dropLoadingRow();
            loading = false;
            scrollListener.reset();
            showSongs(R.string.err_internet_not_conn);
            return;
        }
        loading = true;
        // Captured for each request and compared in onResult.
        final int search = searches;
        new SongsLoader(new SongListResultListener() {
            @Override
            public void onComplete() {
                // Only a first page shows the full-screen spinner; later pages already show the
                // loading row.
                if (songs.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(String status, String errorCode, String errorMessage, ArrayList<Song> result) {
                // If the fragment is detached or a newer search has begun, the reply is dropped
                // and loading stays as the newer request set it.
                if (getActivity() == null || search != searches) return;
                loading = false;
                progressBar.setVisibility(View.GONE);
                dropLoadingRow();
                // A status other than "1" leaves page unchanged, so the retry asks for the same
                // page again.
                if (!status.equals("1")) {
                    showSongs(R.string.err_server);
                } else if (errorCode.equals("-1")) {
                    // An errorCode of "-1" goes to ConnectionHelper's error display, and nothing
                    // is added to the list.
                    connection.showError(getString(R.string.error_unauth_access), errorMessage);
                } else if (result.isEmpty()) {
                    // An empty page ends paging; showSongs shows the message only while the list
                    // is empty.
                    endReached = true;
                    showSongs(R.string.err_no_songs_found);
                } else {
                    // page rises only here, after songs arrived: page 2 returning 20 songs makes
                    // the next request ask for page 3.
                    page++;
                    songs.addAll(result);
                    // The grown list goes to extendQueue under the same source tag that a tap
                    // uses.
                    SongListActivity.extendQueue(songs, "search:" + query);
                    adapter.notifyDataSetChanged();
                    showSongs(R.string.err_no_songs_found);
                }
            }
        }, connection.buildRequest("song_search", page, "", "", AppState.searchQuery, "song")).execute();
    }

    private void dropLoadingRow() {
        if (!songs.isEmpty() && songs.get(songs.size() - 1) == null) {
            songs.remove(songs.size() - 1);
            // After the removal, the size equals the removed index: 21 entries with the null at 20
            // leave 20, so index 20 is reported.
            adapter.notifyItemRemoved(songs.size());
        }
    }

    /** Shows the list, or while it is empty the error layout for the message; its retry asks again
     * for the same page. */
    private void showSongs(int message) {
        SongListActivity.showSongs(recyclerView, emptyView, songs.isEmpty(), message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSongs();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first, so only the search menu's items appear.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }
}
