/*
 * Shows the device's albums in a two-column grid and opens an album's songs when one is tapped.
 * The albums are read from the media store into the shared AppState.offlineAlbums list. A
 * LoadAlbumsTask is started either by onCreateView, when the page is already visible, or by
 * setUserVisibleHint once the view exists. Its background step fills the shared list only while
 * that list is empty, and its main-thread step builds the adapter and sets loaded, so later
 * visibility changes start no new task. Taps reach ConnectionHelper.handleClick, whose listener
 * opens SongByOfflineActivity, and the search menu filters the adapter as text changes.
 */
package com.norsalix.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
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

import com.norsalix.adapters.AlbumAdapter;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Album;
import com.norsalix.player.R;
import com.norsalix.player.SongByOfflineActivity;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class AlbumsFragment2 extends Fragment {
    private RecyclerView recyclerView;
    private AlbumAdapter albumAdapter;
    private ConnectionHelper clickHelper;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    /**
     * Set from R.string.err_no_albums_found in onCreateView and shown by updateEmptyView when the
     * shared album list is empty.
     */
    private String emptyMessage = "";
    /**
     * Becomes true only when showAlbums first creates the adapter. Both places that start a
     * LoadAlbumsTask check it, so a failed or skipped display leaves the next visibility change
     * free to try again.
     */
    private Boolean loaded = false;
    private SearchView searchView;
    /** Taken on the main thread: the background load must not ask a fragment that may be detached. */
    private ContentResolver contentResolver;

    public static AlbumsFragment2 newInstance(int num) {
        return new AlbumsFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums,
                container, false);
        // onPlay reads the album at the given position from albumAdapter, which exists only after
        // showAlbums has run.
        clickHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String url) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                intent.putExtra("id", albumAdapter.getItem(position).getId());
                intent.putExtra("name", albumAdapter.getItem(position).getName());
                // The type extra is the localized R.string.albums text, not a fixed key.
                intent.putExtra("type", getString(R.string.albums));
                startActivity(intent);
            }
        });
        emptyMessage = getString(R.string.err_no_albums_found);
        contentResolver = getActivity().getContentResolver();
        progressBar         = (CircularProgressBar) rootView.findViewById(R.id.pb_albums);
        emptyContainer      = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView        = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // An empty url is passed, and the onPlay listener above uses only the position.
                clickHelper.handleClick(position, "");
            }
        }));

        setHasOptionsMenu(true);

        // The page shown first hears that it is visible before this view exists: it loads now.
        if (getUserVisibleHint() && !loaded)
            new LoadAlbumsTask().execute();

        return rootView;
    }

    /**
     * Chooses between the grid and the placeholder by the size of AppState.offlineAlbums itself.
     * The placeholder is emptied with removeAllViews and rebuilt on each call, so repeated calls
     * never stack copies, and its retry button is hidden.
     */
    public void updateEmptyView(){
        if(AppState.offlineAlbums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            // getContext() needs an attached fragment; the task path reaches here only under
            // showLoaded's getActivity() check.
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflaterAndroid.inflate(R.layout.layout_err_nodata, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_empty_msg);
            textView .setText(emptyMessage);
            View button = view.findViewById(R.id.btn_empty_try);
            button.setVisibility(View.GONE);
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items inflated from menu_search in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),9);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is filtered only while the search view is expanded. Before the first load
            // albumAdapter is null and the text is ignored. Returning true marks the change as
            // handled.
            if(albumAdapter != null && !searchView.isIconified()) {
                albumAdapter.getFilter().filter(newText);
                albumAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hint can arrive before onCreateView has set recyclerView. In that case the
        // visibility check in onCreateView starts the load instead.
        if (isVisibleToUser && recyclerView != null && !loaded) {
            LoadAlbumsTask loadAlbumsTask = new LoadAlbumsTask();
            loadAlbumsTask.execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * All three type parameters are String; the background result is always null.
     */
    class LoadAlbumsTask extends AsyncTask<String , String,
            String> {

        @Override
        protected void onPreExecute() {
            // Hides both the grid and the placeholder so only the spinner shows while the media
            // store is read.
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected String fetchAlbums(String... args) {
            // The media store is read only while the shared list is empty, so a recreated view
            // reuses albums already loaded. A device with no albums leaves the list empty, so the
            // next task reads again.
            if(AppState.offlineAlbums.size() == 0)
                loadAlbums();
            return null;
        }

        protected void showLoaded(String file_url) {
            // The task can finish after getActivity() has become null. In that case all view updates are
            // skipped.
            if (getActivity() != null) {
                showAlbums();
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Reads the device's albums from the media store in the background
         * */
        @Override
        protected String doInBackground(String... args) {
            return fetchAlbums(args);
        }

        @Override
        protected void onPostExecute(String file_url) {
            showLoaded(file_url);
        }

    }

    /**
     * Queries every album row on external storage, with no selection or sort order, and appends
     * one Album per row to the shared list. A null cursor or zero rows adds nothing.
     */
    private void loadAlbums(){
        Uri uri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                BaseColumns._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS

        };
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            int index;
            do {
                // Each column index is looked up by name, so the order of the projection does not
                // matter.
                index = cursor.getColumnIndex(BaseColumns._ID);
                String id = String.valueOf(cursor.getLong(index));
                index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                String title = cursor.getString(index);
                index = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                // The stored art path is turned into a file URI, and the same value serves as both
                // the small and the large image.
                String imageSmall = "file://" + cursor.getString(index);
                String imageLarge = imageSmall;
                index = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                String artist = cursor.getString(index);

                AppState.offlineAlbums.add(new Album(id, title, imageSmall, imageLarge, artist));
            }   while (cursor.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null)
            cursor.close();
    }

    /**
     * The adapter is built only on the first call, over the shared list itself, and loaded is set
     * at that point; later calls only redo the empty-view choice.
     */
    private void showAlbums(){
        if(albumAdapter == null) {
            albumAdapter = new AlbumAdapter(getActivity(), AppState.offlineAlbums, false);
            recyclerView.setAdapter(albumAdapter);
            loaded = true;
        }
        updateEmptyView();
    }

}
