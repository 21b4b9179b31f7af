/*
 * Searches the server for artists and shows them, page by page, in a three-column grid, with a
 * spinner while loading and an error panel when nothing can be shown. A submitted query resets
 * paging, is stored in AppState.searchQuery and starts loadArtists. Scrolling to the end calls
 * loadArtists again through the scroll listener to get the next page. Each reply is checked
 * against the searches counter, then appended to artists and shown through showArtists, or
 * reported through updateEmptyState. Tapping a cell goes to a ConnectionHelper, whose play
 * callback puts an ArtistAlbumsFragment for that artist on the back stack.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.ArtistAdapter;
import com.norsalix.tasks.ArtistListTask;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.callbacks.PlaylistResultListener;
import com.norsalix.model.Artist;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class ArtistSearchFragment extends Fragment {


    private RecyclerView categoryList;
    private com.norsalix.adapters.ArtistAdapter adapter;
    private ArrayList<Artist> artists;
    /**
     * False until the scroll listener asks for a further page. While false, showArtists builds a
     * new adapter; while true, it only refreshes the one already set. A submitted query sets it
     * back to false.
     */
    private Boolean refreshing = false;
    private CircularProgressBar progressBar;
    /**
     * Set once a page comes back with no artists, which stops scroll-triggered loads until the
     * next submitted query resets it.
     */
    private Boolean allLoaded = false;
    private String errorMessage;
    private FrameLayout emptyView;
    /**
     * One-based page number sent with each request. It only grows on a non-empty reply, so an
     * empty or failed reply leaves the same page to be asked for again on retry.
     */
    private int page = 1;
    /**
     * Blocks a second scroll-triggered request while one is still being handled.
     */
    private Boolean loading = false;
    private EndlessScrollListener scrollListener;
    /** Counts the requests sent, so that only the newest one's reply is shown. */
    private int searches;
    private ConnectionHelper connection;

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (connection.isConnected()) {
                page = 1;
                refreshing = false;
                allLoaded = false;
                // Spaces are replaced before storing, e.g. "daft punk" becomes "daft%20punk". The
                // stored value is what every later page request for this query sends.
                AppState.searchQuery = query.replace(" ", "%20");
                // The old results are emptied first so that page 1 of the new query is not
                // appended after them.
                artists.clear();
                if (adapter != null)
                    adapter.refresh();
                loadArtists();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text changes to the SearchView's default handling, so a
            // search starts only on submit.
            return false;
        }
    };

    private void loadArtists() {
        if (connection.isConnected()) {
            // The number taken here is captured by the callback and compared when the reply
            // arrives. For example, a second submit makes searches 2, so a late reply tagged 1 is
            // dropped.
            final int search = ++searches;
            new ArtistListTask(new PlaylistResultListener() {
                @Override
                public void onComplete() {
                    // While nothing is listed yet, the grid and the error panel are hidden and
                    // only the spinner stays visible.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyView.setVisibility(View.GONE);
                        categoryList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onResult(String status, String error_code, String result, ArrayList<Artist> artist_) {
                    // A new query has been sent since: this reply belongs to the old one.
                    if (search != searches) return;
                    if (getActivity() != null) {
                        // Status "1" means the server answered. Within that, error code "-1" shows
                        // the unauthorized-access error with the server's message and adds nothing
                        // to the list.
                        if (status.equals("1")) {
                            if (error_code.equals("-1"))
                                connection.showError(getString(R.string.error_unauth_access), result);
                            else {
                                // A non-empty page advances page and is appended. An empty one
                                // marks the end of the results, and updateEmptyState shows the
                                // no-artist panel only if artists is still empty.
                                if (artist_.size() != 0) {
                                    page++;
                                    artists.addAll(artist_);
                                    showArtists();
                                } else {
                                    allLoaded = true;
                                    errorMessage = getString(R.string.err_no_artist_found);
                                    updateEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }

                        progressBar.setVisibility(View.GONE);
                        // As where no request could go out, clearing loading here lets the scroll
                        // listener request the next page.
                        loading = false;
                    }
                }
            }, connection.buildRequest("song_search", page, "", "", AppState.searchQuery, "artist", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            // No request went out: the next scroll to the end may ask again.
            loading = false;
            scrollListener.reset();
        }
    }

    /**
     * The first page of a query (refreshing false) gets a new ArtistAdapter over artists and an
     * empty-state check. Later pages only refresh the adapter already set.
     */
    private void showArtists() {
        if (!refreshing) {
            adapter = new ArtistAdapter(getActivity(), artists);
            categoryList.setAdapter(adapter);
            updateEmptyState();
        } else
            adapter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);

        connection = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int selectedPos, String options) {
                // The tapped artist is taken from artists and passed as the "item" argument of the
                // albums fragment.
                Fragment albumFragment = new ArtistAlbumsFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", (Serializable) artists.get(selectedPos));
                albumFragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment whose index equals the back-stack count (index 0 when the
                // back stack is empty), then adds the albums fragment. Because the transaction is
                // on the back stack, popping it also undoes the hide.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, albumFragment, getString(R.string.albums));
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();

                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));

            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_artist));


        artists = new ArrayList<>();
        emptyView = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.pb_cat);
        categoryList = view.findViewById(R.id.rv_cat);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        categoryList.setLayoutManager(layoutManager);
        categoryList.setItemAnimator(new DefaultItemAnimator());
        categoryList.setHasFixedSize(true);
        categoryList.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // loading is set at once, before the posted load runs, so further scroll callbacks
                // at the same end of the list are ignored.
                if (!allLoaded && !loading) {
                    loading = true;

                    // Posting with no delay runs the load on a later turn of the current thread's
                    // message queue, after the scroll callback has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = true;
                            loadArtists();
                        }
                    }, 0);
                }
            }
        });
        // Taps pass the adapter position on to the ConnectionHelper that was built above with the
        // albums-opening listener.
        categoryList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                connection.handleClick(position, "");
            }
        }));

        // Loads page 1 for whatever AppState.searchQuery already holds when the view is created.
        loadArtists();

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * When artists is empty, errorMessage must equal one of the three error strings, because that
     * string picks the layout to inflate. When artists has items, this only shows the grid.
     */
    public void updateEmptyState() {
        if (artists.size() > 0) {
            categoryList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            categoryList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View eView = null;
            if (errorMessage.equals(getString(R.string.err_no_artist_found)))
                eView = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                eView = inflater.inflate(R.layout.layout_err_internet, null);
            else if (errorMessage.equals(getString(R.string.err_server)))
                eView = inflater.inflate(R.layout.layout_err_server, null);
            ((TextView) eView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry reloads the current page for the stored query, and that request takes a new
            // searches number.
            eView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadArtists();
                }
            });
            emptyView.addView(eView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps earlier menu items out, so only this menu's search item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // show if room, collapse action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);
        SearchView sv = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        sv.setOnQueryTextListener(queryListener);
    }

}
