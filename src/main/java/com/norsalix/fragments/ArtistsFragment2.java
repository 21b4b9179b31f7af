/*
 * Shows the device's music artists in a three-column grid, read from the MediaStore artist table
 * into the shared AppState.artists list. Loading runs in LoadArtistsTask, started either from
 * onCreateView when the page is already visible or from setUserVisibleHint once the grid exists;
 * once setupAdapter has set loaded, neither path starts another task. The background step queries
 * MediaStore only when the shared list is still empty, and the main-thread step attaches the
 * adapter and switches between the grid and an empty-state message. A tapped cell goes through
 * ConnectionHelper, whose callback opens SongByOfflineActivity with that artist's id and name, and
 * the search box filters the adapter as text changes.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.adapters.ArtistAdapter;
import com.norsalix.model.Artist;
import com.norsalix.player.SongByOfflineActivity;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ArtistsFragment2 extends Fragment {

    private CircularProgressBar progressBar;
    private RecyclerView recyclerView;
    private ConnectionHelper itemSelector;
    private ArtistAdapter adapter;
    private FrameLayout emptyView;
    /**
     * Filled from a string resource in onCreateView, where a context is available, and shown by
     * updateEmptyState when there are no artists.
     */
    private String emptyMessage = "";
    private SearchView searchView;
    /**
     * Becomes true only when setupAdapter first creates the adapter, so a task that finished while
     * the fragment was detached leaves it false and a later visibility event can load again.
     */
    private Boolean loaded = false;

    /**
     * Returning false from submit lets SearchView handle submission its default way; all filtering
     * happens on each text change.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Filtering runs only while the search view is expanded and after loading has built
            // the adapter; text typed before that is ignored. searchView is assigned in
            // onCreateOptionsMenu.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    /**
     * Runs on the background thread from doInBackground. It appends one Artist per cursor row to
     * the shared list without clearing it first, which is why the caller loads only when the list
     * is empty. Any exception is printed and swallowed, so the list keeps whatever rows were added
     * before the failure.
     */
    private void loadArtistsFromMediaStore() {
        try {
            Uri artistArt = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String[] mediaStoreKeys = {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
            };

            // No selection, arguments or sort order are given, so every artist row comes back in
            // the provider's default order.
            Cursor cursor = getActivity().getContentResolver().query(artistArt, mediaStoreKeys, null, null, null);

            // moveToFirst returns false for a cursor with no rows, so the do-while body never runs
            // on an empty result.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The numeric _ID becomes its decimal text, e.g. 42 becomes "42", which later
                    // travels as the "id" extra to SongByOfflineActivity.
                    String id = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));

                    // The last two constructor arguments are the literal four-letter text "null",
                    // not Java null.
                    AppState.artists.add(new Artist(id, name, "null", "null"));
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the main thread after loading. The adapter wraps the shared list and is created
     * only once, so later calls just re-evaluate the empty state.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new ArtistAdapter(getActivity(), AppState.artists);
            recyclerView.setAdapter(adapter);
            loaded = true;
        }
        updateEmptyState();
    }

    public static ArtistsFragment2 newInstance(int args) {
        return new ArtistsFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.norsalix.player.R.layout.fragment_categories, container, false);

        // handleClick reports the tapped position to onPlay, which reads the artist from the
        // adapter at that position rather than from AppState.artists directly.
        itemSelector = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String listType) {
                Intent artistIntent = new Intent(getActivity(), SongByOfflineActivity.class);
                // The "type" extra carries the localized artist string resource, not a fixed key.
                artistIntent.putExtra("type", getString(com.norsalix.player.R.string.artist));
                artistIntent.putExtra("id", adapter.getItem(position).getId());
                artistIntent.putExtra("name", adapter.getItem(position).getName());
                startActivity(artistIntent);
            }
        });

        emptyMessage = getString(com.norsalix.player.R.string.err_no_artist_found);

        progressBar = (CircularProgressBar) rootView.findViewById(com.norsalix.player.R.id.pb_cat);
        emptyView = (FrameLayout) rootView.findViewById(com.norsalix.player.R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(com.norsalix.player.R.id.rv_cat);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // setHasFixedSize tells RecyclerView that item changes do not alter the grid's own size,
        // letting it skip a full relayout on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Each touch on a cell is turned into its adapter position and passed on with an empty
        // list-type string.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                itemSelector.handleClick(position, "");
            }
        }));

        // Needed for onCreateOptionsMenu to be called, which is where searchView gets its
        // listener.
        setHasOptionsMenu(true);
        // The page shown first hears that it is visible before this view exists: it loads now.
        if (getUserVisibleHint() && !loaded)
            new LoadArtistsTask().execute();
        return rootView;
    }

    /**
     * Needs the views from onCreateView. In the empty case the empty container's children are
     * removed before a freshly inflated message is added, so repeated calls show a single message,
     * with its retry button hidden.
     */
    public void updateEmptyState() {
        if (AppState.artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater_err = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, then attached through addView.
            View view = inflater_err.inflate(com.norsalix.player.R.layout.layout_err_nodata, null);
            TextView textMessage = (TextView) view.findViewById(com.norsalix.player.R.id.tv_empty_msg);
            textMessage.setText(emptyMessage);
            view.findViewById(com.norsalix.player.R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items other screens added, leaving only the search item; collapsing
        // the action view to an icon is what isIconified in queryListener detects.
        menu.clear();
        inflater.inflate(com.norsalix.player.R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(com.norsalix.player.R.id.menu_search),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(com.norsalix.player.R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // setUserVisibleHint can arrive before onCreateView. With no view yet, nothing loads, and
        // onCreateView loads instead when the hint was already true.
        if (isVisibleToUser && recyclerView != null && !loaded)
            new LoadArtistsTask().execute();

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * onPreExecute hides the grid and empty view and shows the spinner on the main thread,
     * doInBackground loads, and onPostExecute hands over to onLoadFinished back on the main
     * thread.
     */
    class LoadArtistsTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... args) {
            // AppState.artists outlives this fragment, so a later instance reuses artists already
            // read instead of querying again.
            if (AppState.artists.size() == 0)
                loadArtistsFromMediaStore();
            return null;
        }

        protected void onLoadFinished(String result) {
            // getActivity is null when the fragment was detached while loading; then no views are
            // touched and the adapter is not created.
            if (getActivity() != null) {
                setupAdapter();
                // The spinner shown in onPreExecute is hidden only here, after the adapter and
                // empty state are set.
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            onLoadFinished(s);
        }
    }
}
