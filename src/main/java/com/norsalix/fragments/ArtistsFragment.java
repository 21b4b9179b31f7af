/*
 * Shows a paged three-column grid of artists, and a tap pushes ArtistAlbumsFragment for the chosen
 * artist onto the back stack. onCreateView builds the grid and its listeners and requests page 1.
 * loadArtists sends the request for the current page, and its callback appends artists and
 * advances page, or records a message that updateView turns into an error layout with a retry
 * button. loading, loadingMore and reachedEnd are shared between the endless-scroll listener and
 * that callback: they block overlapping scroll loads, switch from building the adapter to
 * refreshing it, and stop paging after an empty page. A submitted search opens
 * ArtistSearchFragment in the same way.
 */
package com.norsalix.fragments;

import android.app.Service;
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

import com.norsalix.adapters.ArtistAdapter;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.callbacks.PlaylistResultListener;
import com.norsalix.model.Artist;
import com.norsalix.player.MainActivity;
import com.norsalix.player.R;
import com.norsalix.tasks.ArtistListTask;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class ArtistsFragment extends Fragment {
    private RecyclerView categoryList;
    /**
     * Every artist loaded so far across pages. onPlay indexes it directly by grid position to
     * choose the artist to pass on.
     */
    private ArrayList<Artist> categories;
    private ArtistAdapter adapter;
    private ConnectionHelper clickHelper;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    /**
     * Holds the text of one of three string resources; updateView matches it to choose the error
     * layout.
     */
    private String errorMessage;
    private GridLayoutManager layoutManager;
    /**
     * Next page to request. It starts at 1 and goes up by one only after a page with artists, so
     * after page 1 succeeds the next request is for page 2.
     */
    private int page = 1;
    /**
     * Set by an empty page; afterwards onLoadMore queues nothing more.
     */
    private Boolean reachedEnd = false;
    /**
     * Turned on by the first scroll-triggered load and left on. While it is false, showArtists
     * creates the adapter; afterwards it only refreshes it.
     */
    private Boolean loadingMore = false;
    /**
     * Guards against overlapping requests. It is set before posting a load and cleared at the end
     * of onResult.
     */
    private Boolean loading = false;
    private EndlessScrollListener scrollListener;

    public ArtistsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_categories, container, false);
        // A tap passes the artist at that position to a new ArtistAlbumsFragment as a Serializable
        // under "item", the key that fragment reads back. This fragment is hidden rather than
        // replaced, so back shows it again. The host activity must be a MainActivity, because the
        // action bar title is set through that cast.
        clickHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String type) {
                ArtistAlbumsFragment albumsFragment = new ArtistAlbumsFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", categories.get(position));
                albumsFragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment at the index equal to the back-stack count, for example index
                // 0 when nothing has been pushed yet. This assumes each back-stack entry added
                // exactly one fragment.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, albumsFragment, getString(R.string.albums));
                // The back-stack entry is named with the albums string, the same string used as
                // the tag and as the new action bar title.
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });
        categories = new ArrayList<>();
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_cat);
        emptyView = (FrameLayout) view.findViewById(R.id.fl_empty);
        categoryList = (RecyclerView) view.findViewById(R.id.rv_cat);
        // Three columns: a header spans all three and each artist takes one cell, so artists sit
        // three per row. The lookup reads adapter, which showArtists assigns.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header items take the whole row
                return (adapter.isHeader(position) ? layoutManager.getSpanCount() : 1);
            }
        });
        categoryList.setLayoutManager(layoutManager);
        categoryList.setItemAnimator(new DefaultItemAnimator());
        // Declares that adapter changes never change the list's own size, letting RecyclerView
        // skip re-measuring it.
        categoryList.setHasFixedSize(true);
        categoryList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickHelper.handleClick(position, "");
            }
        }));
        categoryList.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // Only queues a load when paging has not ended and no scroll-triggered load is
                // pending. loading is set before the post so that further scroll callbacks in the
                // meantime are ignored.
                if (!reachedEnd && !loading) {
                    loading = true;
                    // A Handler without arguments posts to the current thread's Looper. The zero
                    // delay runs loadArtists after this scroll callback finishes.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = true;
                            loadArtists();
                        }
                    };
                    handler.postDelayed(runnable, 0);
                }
            }
        });
        // First request, made while loadingMore is false, so the result creates the adapter.
        loadArtists();
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Requests the current page of artists when connected. Without a connection it shows the
     * no-internet layout and releases the scroll guard so that scrolling can try again.
     */
    private void loadArtists() {
        if (clickHelper.isConnected()) {
            ArtistListTask artistListTask = new ArtistListTask(new PlaylistResultListener() {
                @Override
                public void onComplete() {
                    // Shows the spinner in place of the grid only while no artist is listed yet;
                    // later pages load behind the visible grid.
                    if (categories.size() == 0) {
                        categories.clear();
                        emptyView.setVisibility(View.GONE);
                        categoryList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String code, String message, ArrayList<Artist> items) {
                    // If getActivity() is null the result is dropped and no view is touched.
                    if (getActivity() == null) {
                        return;
                    }
                    // Status "1" with code "-1" shows an unauthorised-access error and leaves the
                    // list unchanged. Status "1" otherwise appends a non-empty page or ends paging
                    // on an empty one. Any other status is treated as a server error.
                    if (status.equals("1")) {
                        if (code.equals("-1")) {
                            clickHelper.showError(getString(R.string.error_unauth_access), message);
                        } else if (items.size() != 0) {
                            // Only a page with artists advances page, so a retry after an error
                            // asks for the same page.
                            page += 1;
                            categories.addAll(items);
                            showArtists();
                        } else {
                            // An empty page ends paging and calls no adapter refresh. updateView
                            // changes the screen only when no artist was ever loaded, in which
                            // case it shows the no-data layout.
                            reachedEnd = true;
                            errorMessage = getString(R.string.err_no_artist_found);
                            updateView();
                        }
                    } else {
                        errorMessage = getString(R.string.err_server);
                        updateView();
                    }
                    // Reached for every result that passes the activity check, so the spinner is
                    // hidden and the scroll guard released whatever the outcome.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, clickHelper.buildRequest("artist_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            artistListTask.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateView();
            // No request went out: the next scroll to the end may ask again.
            loading = false;
            scrollListener.reset();
        }
    }

    /**
     * The first successful page creates the adapter over categories and attaches it. Pages loaded
     * by scrolling only refresh that adapter.
     */
    private void showArtists() {
        if (!loadingMore) {
            adapter = new ArtistAdapter(getActivity(), categories);
            categoryList.setAdapter(adapter);
            updateView();
        } else
            adapter.refresh();
    }

    /**
     * Shows the grid when any artist is loaded. Otherwise the empty frame gets the error layout
     * that matches errorMessage, whose retry button calls loadArtists for the same page.
     */
    public void updateView() {
        if (categories.size() > 0) {
            categoryList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            categoryList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clearing first keeps only one error layout in the frame when this runs repeatedly.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View errorView = null;
            // Chooses a layout by comparing resolved string text, so errorMessage must hold one of
            // these three resources by the time an empty list reaches here.
            if (errorMessage.equals(getString(R.string.err_no_artist_found)))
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
                    loadArtists();
                }
            });
            emptyView.addView(errorView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any existing menu items before inflating the search menu, so the search item
        // appears once.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Encodes spaces as %20 and stores the query in the static AppState.searchQuery; "the
            // band" becomes "the%20band".
            AppState.searchQuery = s.replace(" ", "%20");
            ArtistSearchFragment searchFragment = new ArtistSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at the index equal to the back-stack count before adding the
            // search screen. This relies on one added fragment per back-stack entry.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search_artist));
            // Tag and back-stack name are the same search string, so back pops the search fragment
            // and shows the hidden one again.
            transaction.addToBackStack(getString(R.string.search_artist));
            transaction.commit();
            // True tells SearchView the submit was handled.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // False leaves typing to SearchView's default behaviour; only a submit triggers a
            // search.
            return false;
        }
    };
}
