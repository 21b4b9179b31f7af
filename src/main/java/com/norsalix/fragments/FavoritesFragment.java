/*
 * Shows favorite songs read from the database once when the view is created, with a search filter
 * and tap-to-play through PlayerService. Unlike the downloads screen, the list is loaded on the
 * main thread, the adapter is created at once and the empty panel is chosen inline. A tap reaches
 * onPlay through ConnectionHelper, which sets AppState.isFavorites and replaces the shared queue
 * when the source or contents differ before starting the player. Between onStart and onStop the
 * fragment listens on the app event bus and redraws rows when an Album event arrives.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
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
import com.norsalix.player.R;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.DatabaseHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesFragment extends Fragment {

    private ArrayList<Song> favorites;
    /**
     * Marks this list in AppState.sourceName. The shared playlist is replaced only when playback
     * comes from another source or this list has changed; otherwise only the position changes.
     */
    private String favoritesSource = "fav";

    private RecyclerView recyclerView;
    private FavoritesAdapter favoritesAdapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    private ConnectionHelper clickHandler;
    private SearchView searchView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        DatabaseHelper downloadManager = new DatabaseHelper(getActivity());
        clickHandler = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String message) {
                AppState.isFavorites = true;

                if (!AppState.sourceName.equals(favoritesSource) || !AppState.queue.equals(favorites)) {
                    AppState.queue.clear();
                    AppState.queue.addAll(favorites);
                    AppState.sourceName = favoritesSource;
                    AppState.isNewQueue = true;
                }

                AppState.playPosition = position;
                Intent msgIntent = new Intent(getActivity(), PlayerService.class);
                msgIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(msgIntent);
            }
        });

        favorites = new ArrayList<>();
        // Read once here; favorites added or removed later appear only when the view is created
        // again.
        favorites.addAll(downloadManager.getFavorites());

        emptyView = (FrameLayout) mainView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) mainView.findViewById(R.id.pb_song_by_cat);
        // Hidden at once because nothing loads in the background.
        progressBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        // Created before the empty check, so the search listener and the event handler have an
        // adapter whenever the view exists.
        favoritesAdapter = new FavoritesAdapter(getActivity(), favorites, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clickHandler.handleClick(position, "");
            }

            @Override
            public void onNone() {
            }
        }, "fav");
        recyclerView.setAdapter(favoritesAdapter);

        if (favorites.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            // The empty panel keeps the no-data layout's own text, since no message is set, and
            // its retry button is hidden.
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.removeAllViews();

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutError = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            layoutError.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

            emptyView.addView(layoutError);
        }

        setHasOptionsMenu(true);

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        // The menu is cleared and rebuilt above before the superclass call.
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filtering runs only while the search view is expanded; returning true marks the text
            // change as handled.
            if (favoritesAdapter != null && !searchView.isIconified()) {
                favoritesAdapter.getFilter().filter(s);
                favoritesAdapter.notifyDataSetChanged();
            }

            return true;
        }

    };

    @Override
    public void onStart() {
        super.onStart();

        AppEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * onStart runs after onCreateView, so favoritesAdapter is already set when a sticky event is
     * delivered on registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album isPlaying) {
        favoritesAdapter.notifyDataSetChanged();

        AppEventBus.getBus().removeStickyEvent(isPlaying);
    }

}
