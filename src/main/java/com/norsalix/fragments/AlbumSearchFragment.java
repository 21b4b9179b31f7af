/*
 * Searches albums for a typed query and shows them page by page in a two-column grid. Submitting a
 * query resets paging, stores the space-encoded query in AppState.searchQuery and calls
 * loadAlbums, which sends a "song_search" request of type "album" for the current page through
 * AlbumListTask. Each reply with records is appended and advances page; an empty reply sets
 * endReached, which stops the scroll listener from asking for more. The fields page, endReached,
 * refreshing, loadingMore and searches are shared by the submit handler, the scroll listener and
 * the task callback, and refreshVisibility swaps the grid for an error layout with a retry button
 * when nothing is loaded.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.AlbumAdapter;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.callbacks.SongsResultListener;
import com.norsalix.model.Album;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.tasks.AlbumListTask;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumSearchFragment extends Fragment {
    private ArrayList<Album> albums;
    private RecyclerView albumsRecycler;
    private AlbumAdapter albumAdapter;
    private CircularProgressBar progressBar;
    private ConnectionHelper searchHelper;
    private FrameLayout emptyLayout;
    /**
     * Set to one of three resource strings before refreshVisibility runs, which picks the error
     * layout by string equality against them.
     */
    private String errorMessage;
    /**
     * Next page to request; starts at 1 and rises only after a reply with records, so a failed or
     * empty request asks for the same page again.
     */
    private int page = 1;
    /**
     * Set when a page comes back empty; onLoadMore then stops loading until a new query resets it.
     */
    private Boolean endReached = false;
    /**
     * False makes bindAdapter build a new adapter for the first page of a query; true, set by
     * scroll loads, makes it only notify the existing one.
     */
    private Boolean refreshing = false;
    /**
     * Blocks overlapping scroll loads; it is cleared in onResult while attached.
     */
    private Boolean loadingMore = false;
    private EndlessScrollListener scrollListener;
    /** Counts the requests sent, so that only the newest one's reply is shown. */
    private int searches;

    // Search listener
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            // Check if connected to internet
            if (searchHelper.isConnected()) {

                // Start a new album search
                page = 1;
                // Resetting this makes the first page of the new query get a fresh adapter in
                // bindAdapter.
                refreshing = false;
                endReached = false;
                // Only spaces are encoded, e.g. "blue sky" is sent as "blue%20sky"; other
                // characters pass through unchanged.
                AppState.searchQuery = query.replace(" ", "%20");
                albums.clear();
                // Empties the grid at once; the adapter is null until a first page with records
                // has been bound.
                if (albumAdapter != null) albumAdapter.notifyDataSetChanged();
                loadAlbums();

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

    // Load the next page of albums
    private void loadAlbums() {

        // Check if connected to internet
        if (searchHelper.isConnected()) {

            // Start album search task
            final int search = ++searches;
            // The task's reply is checked against this captured count in onResult.
            new AlbumListTask(new SongsResultListener() {

                @Override
                public void onComplete() {
                    // Shows only the spinner while nothing has loaded yet; on later pages the grid
                    // stays visible and nothing changes here.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyLayout.setVisibility(View.GONE);
                        albumsRecycler.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String message, String auth, ArrayList<Album> records) {
                    // A new query has been sent since: this reply belongs to the old one.
                    if (search != searches) return;

                    // Check if attached
                    if (getActivity() != null) {

                        // Check if success
                        if (status.equals("1")) {

                            // Check if auth failed
                            if (message.equals("-1")) {
                                // A success status with message "-1" means authorisation failed;
                                // the list and page stay as they were.
                                searchHelper.showError(getString(R.string.error_unauth_access), auth);
                            } else {

                                // Add records to list
                                if (records.size() != 0) {
                                    // Example: after pages 1 and 2 return records, page is 3 and
                                    // the next scroll load asks for page 3.
                                    page++;
                                    albums.addAll(records);
                                    bindAdapter();
                                } else {
                                    // errorMessage is set, but refreshVisibility shows the
                                    // no-albums layout only if the list is empty; with albums
                                    // already shown, the grid stays.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);

                                    try {
                                        // If the very first page is empty no adapter exists yet,
                                        // so this call throws and the catch below takes it.
                                        albumAdapter.refreshAll();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    refreshVisibility();
                                }
                            }
                        } else {
                            // The server error layout replaces the grid only when no albums are
                            // loaded; otherwise the grid stays and a later scroll can ask for the
                            // same page.
                            errorMessage = getString(R.string.err_server);
                            refreshVisibility();
                        }

                        // Reached after every attached reply, success or not, so a later scroll
                        // can start the next load.
                        progressBar.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                }
            }, searchHelper.buildRequest("song_search", page, "", "", AppState.searchQuery,
                    "album", "", "", "", "", "", "", "", "", "", "", "", null)).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            refreshVisibility();
            // The next scroll to the end may ask again.
            loadingMore = false;
            scrollListener.reset();
        }
    }

    // Load adapter with data
    private void bindAdapter() {
        // refreshVisibility is called only on the fresh-adapter path; pages appended by scrolling
        // keep the current visibility.
        if (!refreshing) {

            // Set adapter
            albumAdapter = new AlbumAdapter(getActivity(), albums, true);
            albumsRecycler.setAdapter(albumAdapter);
            refreshVisibility();
        } else {
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saved) {
        View root=inflater.inflate(R.layout.fragment_albums, group, false);

        // onPlay ignores its type argument and reads the album id and name at position from
        // albumAdapter.
        searchHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", albumAdapter.getItem(position).getId());
                intent.putExtra("name", albumAdapter.getItem(position).getName());
                startActivity(intent);
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));

        // Create the albums array list
        albums = new ArrayList<>();

        emptyLayout = root.findViewById(R.id.fl_empty);
        progressBar = root.findViewById(R.id.pb_albums);
        albumsRecycler = root.findViewById(R.id.rv_albums);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        albumsRecycler.setLayoutManager(layoutManager);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        // onLoadMore ignores its page argument; the page field alone decides which page is
        // requested.
        albumsRecycler.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Load more albums if not end of list
                if (!endReached && !loadingMore) {
                    // Set before posting, so further scroll events that arrive before the posted
                    // load runs are ignored.
                    loadingMore = true;
                    // Posting with zero delay runs the load on a later pass of the main thread's
                    // message loop instead of inside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Makes bindAdapter notify the existing adapter, so appended albums go
                            // into the grid already shown.
                            refreshing = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        // Album click listener for grid
        albumsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int index) {
                searchHelper.handleClick(index, "");
            }
        }));

        // Called after scrollListener is assigned, because the offline branch of loadAlbums calls
        // scrollListener.reset(); this first search uses whatever AppState.searchQuery already
        // holds.
        loadAlbums();
        setHasOptionsMenu(true);
        return root;
    }

    public void refreshVisibility() {
        if (albums.size() > 0) {

            // Show album list
            albumsRecycler.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {

            // Hide album list
            albumsRecycler.setVisibility(View.GONE);

            // Show empty layout
            emptyLayout.setVisibility(View.VISIBLE);
            emptyLayout.removeAllViews();

            // Inflate appropriate layout
            LayoutInflater viewInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;

            // Every caller sets errorMessage to one of these three strings before this branch is
            // reached.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                layout = viewInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = viewInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = viewInflater.inflate(R.layout.layout_err_server, null);
            }
            TextView errMsg = layout.findViewById(R.id.tv_empty_msg);
            errMsg.setText(errorMessage);

            // Retry requests the current page for the stored query again.
            layout.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    loadAlbums();
                }
            });

            emptyLayout.addView(layout);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu before inflating the search menu, so only its items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }
}
