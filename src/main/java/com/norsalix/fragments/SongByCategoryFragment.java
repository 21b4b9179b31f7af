/*
 * Shows a paged list of songs fetched with the "all_songs" request and hands a tapped song to the
 * player service through the shared AppState queue. onCreateView builds the views and a
 * ConnectionHelper, then loadSongs asks for the current page through SongsLoader. Its onResult
 * appends the songs and calls showSongs, or records an error for updateViews. Scrolling to the end
 * adds a null placeholder row and requests the next page. The songs list, the page counter and the
 * reachedEnd, loading and loadingMore flags are shared by these steps, and AppState is shared with
 * the player. Between onStart and onStop the fragment listens on AppEventBus for sticky Album
 * events that redraw the rows.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.norsalix.adapters.FavoritesAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.callbacks.SongListResultListener;
import com.norsalix.model.Album;
import com.norsalix.model.Playlist;
import com.norsalix.model.Song;
import com.norsalix.player.PlayerService;
import com.norsalix.player.R;
import com.norsalix.tasks.SongsLoader;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * After onCreateView the songs list is only appended to and trimmed, never replaced, so the
 * adapter and the play callback keep working on the same instance.
 */
public class SongByCategoryFragment extends Fragment {

    /**
     * Never reassigned. It is compared with AppState.sourceName to tell whether the player
     * queue already holds this list.
     */
    private String category = "all";
    private RecyclerView recyclerView;
    private FrameLayout emptyView;
    /**
     * Holds the text for the empty view; updateViews compares it with three string resources to
     * choose which error layout to inflate.
     */
    private String errorMessage;
    private ArrayList<Song> songs;
    private FavoritesAdapter adapter;
    private CircularProgressBar progressBar;
    /**
     * The next page to request. It starts at 1 and rises by one only after a reply with at least
     * one song, so an empty or failed reply leaves the same page to be asked for again.
     */
    private int page = 1;
    /**
     * Set once a page comes back empty; after that the scroll listener adds no placeholder and
     * requests no more pages.
     */
    private Boolean reachedEnd = false;
    /**
     * Once a scroll load sets this it stays true. From then on showSongs only notifies the
     * existing adapter, and onComplete removes the last row as the placeholder.
     */
    private Boolean loadingMore = false;
    /**
     * Only the scroll path sets this; it is cleared once a reply reaches onResult while getActivity() is
     * non-null, so page requests never overlap.
     */
    private Boolean loading = false;
    /**
     * Reports connectivity, builds the request, shows errors and receives item taps through
     * handleClick; the PlayRequestListener given here starts playback.
     */
    private ConnectionHelper messageDisplay;
    /**
     * Kept so that loadSongs can reset it when a scroll load is abandoned for lack of a
     * connection.
     */
    private EndlessScrollListener scrollListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        // Copies the fetched songs into the shared queue only when the queue came from another
        // source; when sourceName already equals category, the queue is kept and only the position
        // changes.
        messageDisplay = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int pos, String playlist) {
                AppState.isOnline = true;

                if (!AppState.sourceName.equals(category)) {
                    AppState.queue.clear();
                    AppState.queue.addAll(songs);

                    AppState.sourceName = category;
                    AppState.isNewQueue = true;
                }

                AppState.playPosition = pos;

                // No extras are attached, so the position and the queue reach the service only
                // through AppState.
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });


        // Created before the first load so that every later page is appended to the list the
        // adapter and the play callback read.
        songs = new ArrayList<>();

        emptyView = rootView.findViewById(R.id.fl_empty);

        progressBar = rootView.findViewById(R.id.pb_song_by_cat);
        recyclerView = rootView.findViewById(R.id.rv_song_by_cat);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // EndlessScrollListener calls onLoadMore as the list nears its end; its own page argument
        // shadows the field and is not used, because loadSongs reads the fragment's page field.
        recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // reachedEnd stops paging after an empty page, and loading keeps a second scroll
                // event from adding another placeholder before the current reply arrives.
                if (!reachedEnd && !loading) {
                    loading = true;
                    // placeholder row for the loading indicator
                    songs.add(null);
                    adapter.notifyItemInserted(songs.size() - 1);

                    // A zero delay still runs loadSongs on a later pass of the main loop instead
                    // of inside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks this as a follow-up load, so the reply is shown through
                            // notifyDataSetChanged and onComplete strips the placeholder.
                            loadingMore = true;
                            loadSongs();
                        }
                    }, 0);
                }

            }
        });

        // This is the first page: loadingMore is still false here, so showSongs creates the
        // adapter.
        loadSongs();

        // Needed for onCreateOptionsMenu to be called so the search item is added.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * When connected, requests the page held in the page field, and the reply comes back through
     * the listener below. When offline, records the no-internet message, takes away any scroll
     * placeholder and refreshes the views.
     */
    private void loadSongs() {

        if (messageDisplay.isConnected()) {

            new SongsLoader(
                    new SongListResultListener() {

                        @Override
                        public void onResult(String status, String error_code, String error_message, ArrayList<Song> new_songs) {

                            // A reply that arrives while getActivity() returns null is dropped entirely,
                            // including the reset of the loading flag.
                            if (getActivity() != null) {

                                // Only status "1" is treated as a reply that carries data; any
                                // other status is shown as a server error. Within it, error_code
                                // "-1" shows the unauthorized-access message instead of songs.
                                if (status.equals("1")) {
                                    if (error_code.equals("-1")) {
                                        messageDisplay.showError(getString(R.string.error_unauth_access), error_message);
                                    } else {

                                        // An empty page marks the end of the list. The no-songs
                                        // text only appears if updateViews finds the list empty.
                                        if (new_songs.size() != 0) {

                                            songs.addAll(new_songs);

                                            // If the player is already playing this list, the
                                            // queue is rebuilt from the grown list and a Playlist
                                            // event is posted on the bus.
                                            if (loadingMore && AppState.sourceName.equals(category)) {

                                                AppState.queue.clear();
                                                AppState.queue.addAll(songs);

                                                try {
                                                    // A failure to post is printed and does not stop the
                                                    // page from being shown.
                                                    AppEventBus.getBus().post(new Playlist("", "", null));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            // For example, after the first reply with songs page
                                            // goes from 1 to 2, so the next scroll asks for page
                                            // 2.
                                            page++;
                                            showSongs();
                                        } else {
                                            reachedEnd = true;
                                            errorMessage = getString(R.string.err_no_songs_found);
                                            updateViews();
                                        }
                                    }
                                } else {
                                    errorMessage = getString(R.string.err_server);
                                    updateViews();
                                }

                                // Runs for every reply that gets past the getActivity() check,
                                // success or error, so a later scroll may request again.
                                progressBar.setVisibility(View.GONE);
                                loading = false;
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Unlike onResult, this has no getActivity() check.
                            if (loadingMore) {
                                // drop the loading placeholder row
                                songs.remove(songs.size() - 1);
                                adapter.notifyItemRemoved(songs.size());
                            }

                            // With nothing loaded, both the list and the empty view are hidden and
                            // the spinner is shown again.
                            if (songs.size() == 0) {
                                songs.clear();
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    messageDisplay.buildRequest("all_songs", page,
                            "", "", "", "",
                            "", "", "", "",
                            "", "", "", "",
                            "", "", "",
                            null)).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            // A scroll load that cannot go out takes its loading row away again; the next scroll
            // to the end may ask again.
            if (loadingMore) {
                songs.remove(songs.size() - 1);
                adapter.notifyItemRemoved(songs.size());
            }
            loading = false;
            scrollListener.reset();
            // With nothing loaded, this shows the no-internet layout, whose retry button calls
            // loadSongs again.
            updateViews();
        }
    }

    /**
     * The first page that has songs builds the FavoritesAdapter over the shared songs list and
     * attaches it. Later pages only notify, since the adapter already holds that same list.
     */
    private void showSongs() {
        if (!loadingMore) {

            adapter = new FavoritesAdapter(getActivity(), songs, new ItemClickListener() {
                @Override
                public void onNone() {

                }

                @Override
                public void onItemClick(int position) {
                    // Taps are passed to messageDisplay with an empty collection name.
                    messageDisplay.handleClick(position, "");
                }
            }, "online");

            recyclerView.setAdapter(adapter);
            // songs is non-empty at this point, so this shows the list and hides the empty view.
            updateViews();

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Chooses between the list and the empty view by the size of songs alone. For an empty list it
     * rebuilds the empty view from an error layout, sets the message text and wires the retry
     * button.
     */
    public void updateViews() {

        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Cleared first so that repeated calls leave a single error layout instead of stacking
            // them.
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = null;

            // errorMessage has to equal one of these three strings. Each maps to its own layout,
            // which holds a tv_empty_msg text and a btn_empty_try button.
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                v = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                v = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                v = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView errorMsg = v.findViewById(R.id.tv_empty_msg);
            errorMsg.setText(errorMessage);

            v.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry asks for the same page, because page only advances after a non-empty
                    // reply.
                    loadSongs();
                }
            });

            emptyView.addView(v);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items already in the menu, so only the entries from menu_search remain.
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Only a submitted query does anything; text changes are consumed with no effect.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String text) {
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {

            // Spaces become %20 before the query is stored in shared AppState; other characters
            // are left as typed.
            AppState.searchQuery = text.replace(" ", "%20");

            SongSearchFragment hFrag = new SongSearchFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // fragment open transition
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment to hide is picked by an index equal to the back-stack count; with an
            // empty back stack that is index 0.
            fragmentTransaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment, hFrag, getString(R.string.search));
            // Because it is on the back stack, Back reverses this transaction, removing the search
            // fragment and showing the hidden one again.
            fragmentTransaction.addToBackStack(getString(R.string.search));
            fragmentTransaction.commit();

            // Returning false lets the SearchView also run its default submit action.
            return false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Registering only while started means a sticky Album event posted while stopped is
        // delivered at the next onStart.
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Any sticky Album event, whatever its content, redraws all rows; removing it afterwards keeps
     * it from being delivered again at the next registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album event) {
        // Before the first page there is no adapter yet; it shows the current song when made.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        AppEventBus.getBus().removeStickyEvent(event);
    }

}
