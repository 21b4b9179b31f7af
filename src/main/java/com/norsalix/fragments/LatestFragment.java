/*
 * Shows a paged list of the latest songs fetched through SongsLoader, and makes that list the
 * player's queue when a song is tapped. onCreateView asks for the first page. Each later page is
 * asked for when EndlessScrollListener calls onLoadMore, guarded by loading and endReached. That
 * path sets refreshing, so updateAdapter only notifies the existing adapter instead of replacing
 * it. An empty page sets endReached, while server errors and a missing connection show a matching
 * placeholder whose retry button calls loadLatest again. Between onStart and onStop, sticky Album
 * events on AppEventBus make the rows redraw.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class LatestFragment extends Fragment {

    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private FavoritesAdapter latestAdapter;
    private ConnectionHelper playbackHelper;
    /**
     * Holds every page loaded so far, in arrival order. The adapter is built over this same list,
     * and its contents are copied into AppState.queue on play.
     */
    private ArrayList<Song> songs;
    private String emptyMessage;
    private SearchView searchView;
    /**
     * Tag written to AppState.sourceName when this list becomes the play queue. It is
     * compared against that field to tell whether the queue already holds this list.
     */
    private String listType = "lat";
    /**
     * The next page to request. It starts at 1 and grows by one only after a page that returned
     * songs, so an error or an empty page asks for the same number next time.
     */
    private int page = 1;
    /**
     * Set when a page comes back empty. After that onLoadMore requests nothing more, though the
     * placeholder's retry button still calls loadLatest.
     */
    private Boolean endReached = false;
    /**
     * False only until the first scroll load sets it; it is never cleared. From then on
     * updateAdapter notifies the existing adapter, and results are mirrored into the queue.
     */
    private Boolean refreshing = false;
    /**
     * Blocks overlapping scroll loads. It is set before a scroll load starts and cleared only when
     * a result is handled while getActivity() is non-null, or at once when no request could go out.
     */
    private Boolean loading = false;
    private EndlessScrollListener scrollListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest,
                container, false);
        setHasOptionsMenu(true);
        playbackHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String url) {
                // The queue is replaced only when it holds a different list. When sourceName
                // already equals listType the queue is kept and only the position changes, which
                // holds because pages loaded later are copied into the queue as they arrive.
                AppState.isOnline = true;
                if(!AppState.sourceName.equals(listType)) {
                    AppState.queue.clear();
                    AppState.queue.addAll(songs);
                    AppState.sourceName = listType;
                    AppState.isNewQueue = true;
                }
                AppState.playPosition = position;
                Intent playerService = new Intent(getActivity(), PlayerService.class);
                // Only the action is put in the intent; the position and queue are handed over
                // through AppState.
                playerService.setAction("action.ACTION_PLAY");
                getActivity().startService(playerService);

            }
        });
        songs = new ArrayList<>();
        progressBar         = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);
        recyclerView        = (RecyclerView) rootView.findViewById(R.id.rv_latest);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);

        // Kept in a field so the no-connection branch of loadLatest can reset it.
        recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                if (!endReached && !loading) {
                    loading = true;
                    // A Handler made on the main thread runs the load on a later pass of its
                    // looper, after the current scroll callback has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = true;
                            loadLatest();
                        }
                    }, 0);
                }
            }
        });

        // First request, with page 1 and refreshing false, so its result creates the adapter.
        loadLatest();

        return rootView;

    }

    private void loadLatest() {
        if(playbackHelper.isConnected()) {
            // Only the list name and the page are filled in; every other request argument is an
            // empty string, and the last one is null.
            SongsLoader songsLoader = new SongsLoader(new SongListResultListener() {
                @Override
                public void onComplete() {
                    // While no songs have arrived, hides the list and the placeholder and shows
                    // the spinner. Once songs are loaded it leaves the screen unchanged, so later
                    // pages load behind the visible list.
                    if (songs.size() == 0) {
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String code, String message, ArrayList<Song> songList_) {
                    if (getActivity() != null) {
                        // A status of "1" means the request went through. Inside that, a code of
                        // "-1" shows the unauthorized-access error with the server's message and
                        // adds no songs.
                        if (status.equals("1")) {
                            if (code.equals("-1")) {
                                playbackHelper.showError(getString(R.string.error_unauth_access), message);
                            } else {
                                if (songList_.size() != 0) {
                                    songs.addAll(songList_);
                                    // If this list is already the play queue, the grown list is
                                    // copied into it and an empty Playlist event is posted on the
                                    // bus. A failure while posting is only logged, so the page is
                                    // still counted and shown.
                                    if (refreshing && AppState.sourceName.equals(listType)) {
                                        AppState.queue.clear();
                                        AppState.queue.addAll(songs);
                                        try {
                                            AppEventBus.getBus().post(new Playlist("", "", null));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // For example, after the first page returns songs, page
                                    // becomes 2, and the next onLoadMore asks for page 2.
                                    page++;
                                    updateAdapter();
                                } else {
                                    // Paging stops here. Songs loaded earlier stay visible because
                                    // updateEmptyView checks songs, so the no-songs placeholder
                                    // appears only when nothing was ever loaded.
                                    endReached = true;
                                    emptyMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            // Any status other than "1" is treated as a server error.
                            emptyMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Reached for every result handled while attached, so the spinner hides
                        // and another scroll load may start.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }

                }
            }, playbackHelper.buildRequest("latest", page, "",
                    "", "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", null));
            // The request is already held by the loader, so execute gets an empty argument array.
            songsLoader.execute(new String[0]);
        }
        else {
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            // No request went out: the next scroll to the end may ask again.
            loading = false;
            scrollListener.reset();
        }
    }

    /**
     * For the first page this builds a FavoritesAdapter in "online" mode over songs itself and
     * sets the list's visibility. For scroll-loaded pages that same list has only grown, so
     * notifying the existing adapter is enough.
     */
    private void updateAdapter(){
        if (!refreshing){
            latestAdapter = new FavoritesAdapter(getActivity(), songs, new ItemClickListener() {
                @Override
                public void onNone() {}

                @Override
                public void onItemClick(int position) {
                    playbackHelper.handleClick(position, "");
                }
            }, "online");
            recyclerView.setAdapter(latestAdapter);

            updateEmptyView();
        }
        else {
            latestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks the placeholder layout by comparing emptyMessage with the three error strings. Each
     * layout's text and retry button are filled the same way, and retry calls loadLatest with the
     * current page and refreshing state.
     */
    public void updateEmptyView(){
        if(songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Emptying first means repeated failures replace the placeholder rather than stacking
            // copies.
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if(emptyMessage.equals(getString(R.string.err_no_songs_found))) {
                view = layoutInflaterAndroid.inflate(R.layout.layout_err_nodata, null);
            }
            else if(emptyMessage.equals(getString(R.string.err_internet_not_conn))){
                view = layoutInflaterAndroid.inflate(R.layout.layout_err_internet, null);
            }
            else if(emptyMessage.equals(getString(R.string.err_server))){
                view = layoutInflaterAndroid.inflate(R.layout.layout_err_server, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.tv_empty_msg);
            textView .setText(emptyMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadLatest();
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),9);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is filtered only while the search view is expanded and after the first page has
            // built the adapter.
            if(latestAdapter != null && !searchView.isIconified()) {
                latestAdapter.getFilter().filter(newText);
                latestAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The registration here is paired with the unregister in onStop(), so the handler below only
        // receives events between those two calls.
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    // Sticky event: refresh the list, then drop the event
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album album) {
        // Before the first page there is no adapter yet; it shows the current song when made.
        if (latestAdapter != null)
            latestAdapter.notifyDataSetChanged();
        // Removing the event stops the next register in onStart from delivering the same sticky
        // event again.
        AppEventBus.getBus().removeStickyEvent(album);
    }
}
