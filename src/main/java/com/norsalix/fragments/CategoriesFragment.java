/*
 * Shows a paged three-column grid of categories fetched from a server, with a search filter and a
 * panel for empty or error states. onCreateView sets up the grid, a tap handler that opens the
 * chosen category's song list, and an endless-scroll listener, then asks for the first page.
 * loadCategories sends a request for the current page, and its callback appends the results and
 * advances page, or marks the list complete and records an error message. The page, loading,
 * refreshing and allLoaded fields are shared by the scroll callback and the result callback, so a
 * scroll-triggered load waits until the previous result arrives. showCategories creates the
 * adapter for the first page and only notifies it after that, while updateEmptyState picks the
 * error layout from errorMessage.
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

import com.norsalix.adapters.CategoriesAdapter;
import com.norsalix.callbacks.AlbumResultListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Album2;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.tasks.CategoryLoader;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {

    /**
     * Kept as a field because the span lookup below reads its span count each time a position is
     * measured.
     */
    private GridLayoutManager layoutManager;

    private ConnectionHelper clickHandler;

    private ArrayList<Album2> categories;

    private FrameLayout emptyView;
    private RecyclerView recyclerView;
    private CategoriesAdapter categoriesAdapter;
    private CircularProgressBar progressBar;
    private SearchView searchView;

    /**
     * Set before a scroll-triggered request and cleared when a result arrives while attached, or
     * when there is no connection.
     */
    private Boolean loading = false;
    /**
     * Next page to request: starts at 1 and rises only when a non-empty page comes back, so a
     * failed or empty request asks for the same page again.
     */
    private int page = 1;
    /**
     * Becomes true when the server returns an empty page; after that, reaching the end hides the
     * footer instead of loading.
     */
    private Boolean allLoaded = false;
    /**
     * False until the first scroll-triggered load; showCategories uses it to choose between
     * building a new adapter and notifying the existing one.
     */
    private Boolean refreshing = false;
    private EndlessScrollListener scrollListener;

    /**
     * Compared with three string resources in updateEmptyState to choose which error layout to
     * inflate.
     */
    private String errorMessage;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_categories, container, false);

        // onPlay reads the id and name from the adapter item at the tapped position, so it relies
        // on categoriesAdapter existing, which is the case once items are on screen.
        clickHandler = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String message) {
                Intent catIntent = new Intent(getActivity(), SongByCatActivity.class);
                catIntent.putExtra("type", getString(R.string.categories));
                catIntent.putExtra("id", categoriesAdapter.getItem(position).getId());
                catIntent.putExtra("name", categoriesAdapter.getItem(position).getName());

                startActivity(catIntent);
            }
        });

        categories = new ArrayList<>();

        progressBar = (CircularProgressBar) mainView.findViewById(R.id.pb_cat);
        emptyView = (FrameLayout) mainView.findViewById(R.id.fl_empty);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.rv_cat);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        // The lookup calls categoriesAdapter, which is created in showCategories when the first
        // non-empty page arrives; a plain item fills one of the three columns.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer item takes the whole row
                return categoriesAdapter.isFooter(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        clickHandler.handleClick(position,"");
                    }
                }));

        // The page argument from the listener is ignored; the request uses this fragment's own
        // page field. Posting with a zero delay runs the load on a later pass of the main loop
        // rather than inside the scroll callback, and refreshing is set there so the new page only
        // notifies the adapter.
        recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int pageSize) {
                if(!allLoaded){
                    if (!loading) {
                        loading = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshing = true;
                                loadCategories();
                            }
                        }, 0);
                    }
                }
                else
                    categoriesAdapter.hideFooter();
            }
        });

        // First load: refreshing is still false, so a non-empty result creates the adapter.
        loadCategories();

        setHasOptionsMenu(true);

        return mainView;
    }

    /**
     * Does nothing on the network when offline; it shows the no-internet panel and reopens
     * scrolling for another try.
     */
    private void loadCategories() {
        if (clickHandler.isConnected()) {
            CategoryLoader categoryLoader = new CategoryLoader(new AlbumResultListener() {
                @Override
                public void onComplete() {
                    // The progress bar is shown only while nothing has been loaded yet, which
                    // covers the first page; later pages show in the grid's footer instead.
                    if (categories.size() == 0) {
                        categories.clear();
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String error, String message, ArrayList<Album2> catFeaturedList) {
                    // A result that arrives after the fragment is detached is dropped, since
                    // getString and the views need an attached activity.
                    if (getActivity() != null) {
                        // Status "1" with error "-1" shows the unauthorized-access message through
                        // the helper and leaves the list unchanged; any other status counts as a
                        // server error.
                        if (status.equals("1")) {
                            if (error.equals("-1")){
                                clickHandler.showError(
                                        getString(R.string.error_unauth_access),
                                        message);
                            }
                            else {
                                // Example: page 1 returns 12 items, so page becomes 2 and the grid
                                // grows by 12; a later empty page sets allLoaded and leaves page
                                // as it was.
                                if (catFeaturedList.size() != 0) {
                                    page++;
                                    categories.addAll(catFeaturedList);
                                    showCategories();
                                }
                                else {
                                    allLoaded = true;
                                    errorMessage = getString(R.string.err_no_albums_found);

                                    // When the very first page is empty, categoriesAdapter has not
                                    // been created yet; the exception from that call is caught and
                                    // printed so the empty panel is still shown.
                                    try {
                                        categoriesAdapter.hideFooter();
                                    }
                                    catch (Exception ex){
                                        ex.printStackTrace();
                                    }

                                    updateEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }

                        // loading is cleared in both the success and error paths, so the next
                        // scroll to the end can request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, clickHandler.buildRequest("cat_list", page, "", "", "", "","", "", "", "", "", "", "","", "", "", "", null));

            // The request above was built from page before any increment in onResult.
            categoryLoader.execute(String.valueOf(page));
        }
        else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            // No request went out: the next scroll to the end may ask again.
            loading = false;
            // scrollListener is assigned in onCreateView before the first loadCategories call, so
            // it is set by the time this branch runs.
            scrollListener.reset();
        }
    }

    /**
     * refreshing is set only by the scroll path, so the initial load and the retry button both
     * rebuild the adapter over the same shared list.
     */
    private void showCategories() {
        if (!refreshing) {
            categoriesAdapter = new CategoriesAdapter(getActivity(), categories);
            recyclerView.setAdapter(categoriesAdapter);

            updateEmptyState();
        } else {
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every caller that can reach the empty branch first sets errorMessage to one of the three
     * strings compared below. showCategories reaches this method only after adding items, so it
     * never gets there.
     */
    public void updateEmptyState() {
        if (categories.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutError = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                layoutError = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layoutError = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layoutError = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) layoutError.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry asks again for the current value of page, which did not advance on failure.
            layoutError.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadCategories();
                }
            });

            emptyView.addView(layoutError);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Filtering runs only after the adapter exists and while the search view is expanded.
     * Returning true marks the change as handled, and returning false on submit leaves the default
     * behaviour in place.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (categoriesAdapter != null && !searchView.isIconified()) {
                categoriesAdapter.getFilter().filter(s);
                categoriesAdapter.notifyDataSetChanged();
            }

            return true;
        }

    };

}
