/*
 * Lists downloaded songs whose files are still in the cache temp folder, plays a tapped song
 * through PlayerService, and filters the list from the search box. onCreateView starts
 * LoadDownloadsTask, which clears the list and shows the progress bar, scans in the background by
 * matching saved downloads against files on disk, then builds the adapter and empty state on the
 * main thread. A tap reaches onPlay through ConnectionHelper, which loads this list into
 * AppState's shared queue when needed and starts the player. Between onStart and onStop the
 * fragment listens on the app event bus and redraws rows when an Album event arrives.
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.DownloadsAdapter;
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

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment {

    private DatabaseHelper downloadManager;
    private ConnectionHelper clickHandler;

    private ArrayList<Song> downloads;

    private FrameLayout emptyView;
    private RecyclerView recyclerView;
    private DownloadsAdapter adapter;
    private CircularProgressBar progressBar;
    private SearchView searchView;
    private String emptyMessage = "";
    /**
     * Marks this list in AppState.sourceName. The shared playlist is replaced only when playback
     * comes from another source or this list has changed; otherwise only the position changes.
     */
    private String downloadSource = "download";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        downloadManager = new DatabaseHelper(getActivity());
        clickHandler = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String message) {
                AppState.isFavorites = false;

                if(!AppState.sourceName.equals(downloadSource) || !AppState.queue.equals(downloads)){
                    AppState.queue.clear();
                    AppState.queue.addAll(downloads);
                    AppState.sourceName = downloadSource;
                    AppState.isNewQueue = true;
                }

                AppState.playPosition = position;
                // The queue, source and position are written to AppState before the service is
                // started with the play action.
                Intent msgIntent = new Intent(getActivity(), PlayerService.class);
                msgIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(msgIntent);
            }
        });

        // Set before the task starts so the empty panel can show it once the scan ends.
        emptyMessage = getString(R.string.err_no_songs_found);
        downloads = new ArrayList<>();

        progressBar = (CircularProgressBar) mainView.findViewById(R.id.pb_song_by_cat);
        emptyView = (FrameLayout) mainView.findViewById(R.id.fl_empty);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        new LoadDownloadsTask().execute();

        setHasOptionsMenu(true);

        return mainView;
    }

    /**
     * Runs on the background thread from doInBackground and appends to downloads, which
     * onPreExecute has already cleared. If the folder is missing, listFiles returns null and no
     * songs are added; any exception is printed and leaves whatever was added so far.
     */
    private void scanDownloads() {
        try {

            ArrayList<Song> savedDownloads = downloadManager.getDownloads();

            // keep only saved downloads whose file is still in the cache "temp" folder
            String dirToSearch = getActivity().getExternalCacheDir().getAbsolutePath() + File.separator + "temp";
            File listFile[] = new File(dirToSearch).listFiles();

            if (listFile != null) {
                for (File mp3File : listFile) {

                    // Each file is matched against the saved songs in list order, and the first
                    // song whose id appears anywhere in the file name wins. For example, a file
                    // named 123.mp3 matches a song with id 12 if it comes before id 123.
                    for (int i = 0; i < savedDownloads.size(); i++) {
                        String fileNameWE = new File(mp3File.getAbsolutePath()).getName();

                        if (fileNameWE.contains(savedDownloads.get(i).getId())) {
                            Song item = savedDownloads.get(i);
                            // The matched song's url is replaced by the local file path, so
                            // playback uses the file on disk.
                            item.setUrl(mp3File.getAbsolutePath());
                            downloads.add(item);

                            // One song per file: the inner loop stops at the first match. A song
                            // can still be added twice if two files contain its id.
                            break;
                        }
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupAdapter() {
        adapter = new DownloadsAdapter(getActivity(), downloads, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clickHandler.handleClick(position, "");
            }

            @Override
            public void onNone() {
            }
        }, "downloads");
        recyclerView.setAdapter(adapter);

        updateEmptyState();
    }

    /**
     * The empty panel uses the no-data layout with emptyMessage and hides the retry button.
     */
    public void updateEmptyState() {
        if (downloads.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutError = inflater.inflate(R.layout.layout_err_nodata, null);

            ((TextView) layoutError.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            layoutError.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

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

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(s);
                adapter.notifyDataSetChanged();
            }

            return true;
        }

    };

    class LoadDownloadsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Clearing on the main thread before the background scan starts means a second run
            // does not append to the old results.
            downloads.clear();

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            scanDownloads();
            // The result is unused; showResult ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(String result) {
            // Skips the UI work when the fragment has been detached while the scan was running.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so events posted while the fragment is stopped are not
        // handled here except the sticky one delivered on registration.
        AppEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    /**
     * sticky means the last posted Album is delivered when the fragment registers; removing it
     * afterwards stops the same event from being delivered again at the next registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album isPlaying) {
        // adapter is null until the load task finishes, and an event can arrive before then.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        AppEventBus.getBus().removeStickyEvent(isPlaying);
    }
}
