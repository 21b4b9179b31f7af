/*
 * Shows recently played songs, read from DatabaseHelper in a background task, as a vertical list.
 * A tapped row goes through ConnectionHelper to onPlay, which copies this list into the shared
 * AppState.queue when needed, sets the play position and starts PlayerService with a play action.
 * While the fragment is started it is registered on the app event bus, and a sticky Album event
 * triggers a redraw and is then removed. The search box filters the adapter as text changes.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.FavoritesAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Album;
import com.norsalix.model.Song;
import com.norsalix.player.PlayerService;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.DatabaseHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentSongsFragment extends Fragment {
    private RecyclerView recyclerView;
    private FavoritesAdapter adapter;
    private ConnectionHelper itemSelector;
    private FrameLayout emptyView;
    private DatabaseHelper songStore;
    /**
     * Filled on the background thread, then given to the adapter on the main thread; onPlay copies
     * from this same object into the shared queue.
     */
    private ArrayList<Song> songs;
    /**
     * Compared with AppState.sourceName to tell whether the play queue already holds this list.
     */
    private String source = "recent";
    private SearchView searchView;

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Filtering starts only after the background load has built the adapter and while the
            // search view is expanded.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.norsalix.player.R.layout.fragment_recent_songs, container, false);
        setHasOptionsMenu(true);
        songStore = new DatabaseHelper(getActivity());

        itemSelector = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String listType) {
                AppState.isOnline = true;
                // The queue is replaced when it came from another source or another load of this
                // list. Otherwise only the index changes, so the position refers to the list shown.
                if (!AppState.sourceName.equals(source) || !AppState.queue.equals(songs)) {
                    AppState.queue.clear();
                    AppState.queue.addAll(songs);
                    AppState.sourceName = source;
                    AppState.isNewQueue = true;
                }
                // e.g. with sourceName already "recent" and a queue equal to songs, tapping row 3
                // changes only playPosition to 3 and leaves isNewQueue untouched.
                AppState.playPosition = position;
                Intent playerIntent = new Intent(getActivity(), PlayerService.class);
                // The action string is what PlayerService receives with the intent; the service is
                // started anew on each tap.
                playerIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(playerIntent);
            }
        });

        // Created empty before the task starts so the task, the adapter and onPlay all share this
        // single list.
        songs = new ArrayList<>();

        emptyView = (FrameLayout) rootView.findViewById(com.norsalix.player.R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(com.norsalix.player.R.id.rv_recent);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // A new task runs every time the view is created; loadSongs does the work off the main
        // thread and onLoadFinished runs on the main thread via onPostExecute.
        new AsyncTask<String, String, String>() {
            protected String loadSongs(String... args) {
                // Both arguments are passed through unchanged; the results are appended to the
                // list created just above.
                songs.addAll(songStore.getRecentSongs(true, AppState.limit));
                return null;
            }

            protected void onLoadFinished(String result) {
                // Skips all view work when the fragment was detached before loading finished,
                // leaving adapter null.
                if (getActivity() != null) {
                    // The empty onNone means nothing the adapter reports through it changes the
                    // empty state here.
                    adapter = new FavoritesAdapter(getActivity(), songs, new ItemClickListener() {
                        @Override
                        public void onNone() {
                        }

                        @Override
                        public void onItemClick(int position) {
                            itemSelector.handleClick(position, "");
                        }
                    }, "online");
                    recyclerView.setAdapter(adapter);
                    updateEmptyState();
                }
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(String... params) {
                return loadSongs(params);
            }

            @Override
            protected void onPostExecute(String o) {
                onLoadFinished(o);
            }
        }.execute();
        return rootView;
    }

    /**
     * Unlike the other empty views, no message text is set, so the layout's own text is shown.
     */
    public void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater_err = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater_err.inflate(com.norsalix.player.R.layout.layout_err_nodata, null);
            view.findViewById(com.norsalix.player.R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(com.norsalix.player.R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(com.norsalix.player.R.id.menu_search),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(com.norsalix.player.R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so events reach the fragment only while it is
        // started; a sticky event posted meanwhile is delivered again on the next registration.
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    // Redraws the list when a sticky equalizer event arrives.
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album a) {
        // Before the load has made the adapter there is nothing to redraw yet.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Removing the sticky event stops it from being delivered again at the next onStart.
        AppEventBus.getBus().removeStickyEvent(a);
    }
}
