/*
 * Shows a paged two-column grid of albums fetched from the server, and a tapped album opens its
 * song list. onCreateView sets up the grid, a click helper and an endless-scroll listener, then
 * requests page 1. loadAlbums sends the request for the current page. Its callback appends the
 * results and advances page, or it records an error message that updateView turns into an error
 * layout. The flags loading, loadingMore and reachedEnd are shared between the scroll listener and
 * that callback: they block overlapping scroll loads, switch showAlbums from building the adapter
 * to refreshing it, and stop paging after an empty page. Submitting a search query opens
 * AlbumSearchFragment on top of this screen.
 */
package com.norsalix.fragments;

import android.app.Service;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.AlbumAdapter;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.callbacks.SongsResultListener;
import com.norsalix.model.Album;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.tasks.AlbumListTask;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {
    private RecyclerView albumList;
    private ArrayList<Album> albums;
    private AlbumAdapter adapter;
    /**
     * Used for the connection check, request building, error dialogs and item clicks; its listener
     * is the PlayRequestListener created in onCreateView.
     */
    private ConnectionHelper clickHelper;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    /**
     * Holds the text of one of three string resources; updateView compares it against them to
     * choose which error layout to inflate.
     */
    private String errorMessage;
    private GridLayoutManager layoutManager;
    /**
     * Next page to request. It starts at 1 and rises by one only after a page with albums arrives,
     * so after pages 1 and 2 return albums the next request asks for page 3.
     */
    private int page = 1;
    /**
     * Set once a page comes back empty; after that onLoadMore queues no further loads.
     */
    private Boolean reachedEnd = false;
    /**
     * False until the first scroll-triggered load runs, and nothing here sets it back. While it is
     * false, showAlbums builds a new adapter; once it is true, showAlbums refreshes the existing
     * one.
     */
    private Boolean loadingMore = false;
    /**
     * Guards against overlapping requests. It is set before the load is posted and cleared at the
     * end of onResult.
     */
    private Boolean loading = false;
    private EndlessScrollListener scrollListener;

    public AlbumsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_albums, container, false);
        // Tapping an album opens SongByCatActivity with the albums string as its type and the
        // album's id and name. The album is looked up through the adapter by grid position.
        clickHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", adapter.getAlbum(position).getId());
                intent.putExtra("name", adapter.getAlbum(position).getName());
                startActivity(intent);
            }
        });
        albums = new ArrayList<>();
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_albums);
        emptyView = (FrameLayout) view.findViewById(R.id.fl_empty);
        albumList = (RecyclerView) view.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // With a span count of 2, a header fills both columns while each album takes one, so
        // albums sit two per row. The lookup reads adapter, which is first assigned in showAlbums
        // when a page arrives.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header items take the whole row
                return (adapter.isHeader(position) ? layoutManager.getSpanCount() : 1);
            }
        });
        albumList.setLayoutManager(layoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
        // re-measuring itself.
        albumList.setHasFixedSize(true);

        // Every tapped position is passed to clickHelper with an empty tag.
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickHelper.handleClick(position, "");
            }
        }));
        albumList.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // A load is queued only while the end is not reached and no scroll-triggered load
                // is pending. Setting loading before posting keeps repeated scroll callbacks from
                // queuing duplicates.
                if (!reachedEnd && !loading) {
                    loading = true;
                    // A Handler created without arguments uses the current thread's Looper, and a
                    // zero delay makes the load run after this scroll callback returns rather than
                    // inside it.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            loadingMore=true;
                            loadAlbums();
                        }
                    };
                    handler.postDelayed(runnable, 0);
                }
            }
        });

        // Requests page 1 as soon as the view exists. loadingMore is still false, so this result
        // builds the adapter.
        loadAlbums();
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Sends one request for the current page when connected. Without a connection, it records the
     * no-internet message, draws the empty view and releases the scroll guard so that a later
     * scroll can try again.
     */
    private void loadAlbums() {
        if (clickHelper.isConnected()) {
            AlbumListTask albumListTask = new AlbumListTask(new SongsResultListener() {
                @Override
                public void onComplete() {
                    // The spinner replaces the list only while nothing is listed yet, so a later
                    // page loads behind the visible grid instead of blanking it.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyView.setVisibility(View.GONE);
                        albumList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String code, String message, ArrayList<Album> items) {
                    // If getActivity() is null the result is dropped and no view is touched.
                    if (getActivity() == null) {
                        return;
                    }
                    // Status "1" with code "-1" shows an unauthorised-access error and leaves the
                    // list untouched. Other codes either append the page or, when it holds no
                    // items, mark the end. Any status other than "1" is treated as a server error.
                    if (status.equals("1")) {
                        if (code.equals("-1")) {
                            clickHelper.showError(getString(R.string.error_unauth_access), message);
                        } else if (items.size() != 0) {
                            // page advances only here, so an error or an empty page leaves it
                            // unchanged and a retry asks for the same page again.
                            page += 1;
                            albums.addAll(items);
                            showAlbums();
                        } else {
                            // An empty page ends paging. refreshAll is wrapped because adapter is
                            // still unassigned when the very first page is empty. In that case
                            // albums is empty and updateView shows the no-data layout.
                            reachedEnd = true;
                            errorMessage = getString(R.string.err_no_albums_found);
                            try {
                                adapter.refreshAll();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            updateView();
                        }
                    } else {
                        errorMessage = getString(R.string.err_server);
                        updateView();
                    }
                    // Reached by every result that passes the activity check, errors included, so
                    // the spinner is hidden and the scroll guard is released whatever the outcome.
                    progressBar.setVisibility(View.GONE);
                    loading=false;
                }
            }, clickHelper.buildRequest("album_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            albumListTask.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateView();
            // No request went out: the next scroll to the end may ask again.
            loading = false;
            scrollListener.reset();
        }
    }

    /**
     * The first successful page creates the adapter over albums and attaches it. Later pages
     * arrive with loadingMore set and only ask the existing adapter to refresh.
     */
    private void showAlbums() {
        if (!loadingMore) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            albumList.setAdapter(adapter);
            updateView();
        } else
            adapter.refresh();
    }

    /**
     * When albums are present the grid is shown. Otherwise the empty frame is refilled with the
     * error layout that matches errorMessage, and its retry button calls loadAlbums again.
     */
    public void updateView() {
        if (albums.size() > 0) {
            albumList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            albumList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clearing first keeps a single error layout in the frame when updateView runs more
            // than once.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View errorView = null;
            // Matching compares resolved string text, so errorMessage must have been set from one
            // of these three resources before an empty list reaches this branch.
            if (errorMessage.equals(getString(R.string.err_no_albums_found)))
                errorView = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                errorView = inflater.inflate(R.layout.layout_err_internet, null);
            else if (errorMessage.equals(getString(R.string.err_server)))
                errorView = inflater.inflate(R.layout.layout_err_server, null);

            TextView message = (TextView) errorView.findViewById(R.id.tv_empty_msg);
            message.setText(errorMessage);
            View tryButton = errorView.findViewById(R.id.btn_empty_try);
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
                }
            });
            emptyView.addView(errorView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu before the search menu is inflated, so the search
        // item is not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Spaces become %20 before the query is stored in the static AppState.searchQuery; all
            // other characters are kept as typed. For example, "blue moon" is stored as
            // "blue%20moon".
            AppState.searchQuery = s.replace(" ", "%20");
            AlbumSearchFragment searchFragment = new AlbumSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment whose list index equals the back-stack count: index 0 with an
            // empty back stack, index 1 after one pushed screen. This relies on each back-stack
            // entry having added exactly one fragment to the manager's list.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search_albums));
            // The tag and the back-stack name are the same string, so pressing back pops the
            // search fragment and reverses the hide.
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();
            // Returning true marks the submit as handled here.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves each keystroke to SearchView's default handling; only a
            // submitted query starts a search.
            return false;
        }
    };
}
