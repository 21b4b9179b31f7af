/*
 * Loads the server's playlists page by page into a two-column grid whose header rows span the full
 * width, with a spinner while loading and an error panel when nothing can be shown. onCreateView
 * wires up the grid, the scroll listener and a ConnectionHelper, then calls loadPlaylists for page
 * 1. Each later page is requested by the scroll listener. Results are appended to playlists and
 * shown through showPlaylists, or reported through updateEmptyState. Text typed into the menu's
 * SearchView filters the adapter locally, and a tap opens SongByServerPlaylistActivity for the
 * chosen item.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.PlaylistAdapter2;
import com.norsalix.asynctasks.PlaylistListTask;
import com.norsalix.callbacks.GenreResultListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Artist2;
import com.norsalix.player.R;
import com.norsalix.player.SongByServerPlaylistActivity;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {


    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private com.norsalix.adapters.PlaylistAdapter2 adapter;
    private ArrayList<Artist2> playlists;
    /**
     * Set once a page comes back with no playlists, after which the scroll listener stops
     * requesting pages.
     */
    private Boolean noMoreData = false;
    private CircularProgressBar progressBar;
    private String errorMessage;
    private FrameLayout emptyView;
    /**
     * One-based page number, increased only when a page brings items.
     */
    private int page = 1;
    /**
     * Set true by the scroll listener before each later page is loaded. showPlaylists reads it to
     * choose between a new adapter and a refresh, and nothing here sets it back to false.
     */
    private Boolean loading = false;
    private EndlessScrollListener scrollListener;
    private ConnectionHelper connection;
    private SearchView searchView;

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // Filtering only runs while the search box is expanded and an adapter exists, so text
            // typed before page 1 arrives is not applied.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(newText);
                adapter.refresh();
            }
            return true;
        }
    };

    private void loadPlaylists() {
        if (connection.isConnected()) {
            // Every reply is applied to playlists, and nothing ties a reply to the request that
            // caused it. The page number goes into the built request and also, as a string, to
            // execute.
            new PlaylistListTask(new GenreResultListener() {
                @Override
                public void onComplete() {
                    // While nothing is listed yet, the grid and the error panel are hidden and
                    // only the spinner stays visible.
                    if (playlists.size() == 0) {
                        playlists.clear();
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onResult(String status, String error_code, String result, ArrayList<Artist2> playlists_) {
                    if (getActivity() != null) {
                        // Status "1" means the server answered. Within that, error code "-1" shows
                        // the unauthorized-access error with the server's message.
                        if (status.equals("1")) {
                            if (error_code.equals("-1"))
                                connection.showError(getString(R.string.error_unauth_access), result);
                            else {
                                if (playlists_.size() != 0) {
                                    page++;
                                    playlists.addAll(playlists_);
                                    showPlaylists();
                                } else {
                                    // An empty page marks the end of the list and sets the
                                    // no-playlist message, which updateEmptyState shows only when
                                    // playlists itself is empty.
                                    noMoreData = true;
                                    errorMessage = getString(R.string.err_no_playlist_found);

                                    // adapter is still null if the very first page is empty. The
                                    // catch lets updateEmptyState run in that case.
                                    try {
                                        adapter.clear();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }

                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, connection.buildRequest("playlist", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null))
                    .execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            // No request went out: the next scroll to the end may ask again.
            scrollListener.reset();
        }
    }

    private void showPlaylists() {
        // Until the first scroll-triggered load, a new PlaylistAdapter2 is built over playlists.
        // After that, the existing adapter is only refreshed.
        if (!loading) {
            adapter = new PlaylistAdapter2(getActivity(), playlists);
            recyclerView.setAdapter(adapter);
            updateEmptyState();
        } else
            adapter.refresh();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums, container, false);

        connection = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int selectedPos, String options) {
                // The item is taken from the adapter at selectedPos, not from playlists, and is
                // sent along with the playlist type string to the song list screen.
                Intent songListIntent = new Intent(getActivity(), SongByServerPlaylistActivity.class);
                songListIntent.putExtra("type", getString(R.string.playlist));
                songListIntent.putExtra("item",adapter.getItem(selectedPos));
                startActivity(songListIntent);
            }
        });

        playlists = new ArrayList<>();
        emptyView = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.pb_albums);
        recyclerView = view.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header positions take layoutManager.getSpanCount() spans and every other item takes one
                // cell. This lookup expects adapter to be set once items are laid out.
                return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Taps pass the adapter position on to the ConnectionHelper built above, whose listener
        // starts the song list.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                connection.handleClick(position, "");
            }
        }));
        recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Posting with no delay runs the flag change and the load after the scroll
                // callback returns. No in-flight check is made here, so each onLoadMore call posts
                // a load while pages remain.
                if (!noMoreData) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loading = true;
                            loadPlaylists();
                        }
                    }, 0);
                } else {
                    adapter.clear();
                }
            }
        });

        // Loads page 1 as soon as the view exists. The search filter is only attached later, in
        // onCreateOptionsMenu.
        loadPlaylists();

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * When playlists is empty, errorMessage must equal one of the three error strings to pick the
     * layout. The retry button calls loadPlaylists with the unchanged page.
     */
    public void updateEmptyState() {
        if (playlists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View eView = null;
            if (errorMessage.equals(getString(R.string.err_no_playlist_found)))
                eView = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                eView = inflater.inflate(R.layout.layout_err_internet, null);
            else if (errorMessage.equals(getString(R.string.err_server)))
                eView = inflater.inflate(R.layout.layout_err_server, null);
            ((TextView) eView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            eView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadPlaylists();
                }
            });
            emptyView.addView(eView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // show if room, collapse action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);
        // searchView is kept in a field because onQueryTextChange checks isIconified on it.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

}
