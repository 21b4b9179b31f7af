/*
 * Base for every song list screen. onCreate builds the shared views and an adapter over songs;
 * subclasses then fill songs and call showSongs. A row tap goes to the static play, which reuses
 * or rebuilds AppState.queue and starts PlayerService. extendQueue lets paged screens grow that
 * queue. SongChangeListener is registered between onStart and onStop and redraws rows when the
 * player posts a new song. The static helpers are public so other lists can use them.
 */
package com.norsalix.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.FavoritesAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.model.Album;
import com.norsalix.model.Playlist;
import com.norsalix.model.Song;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * A screen of songs (a category's, an album's, a playlist's, the device's...): the list under an
 * action bar titled with the extra "name", up navigation, the empty and error views, and a tap
 * that plays from the list. Subclasses fill songs and call showSongs.
 */
public abstract class SongListActivity extends BaseActivity {
    /**
     * Handed to the adapter as the same list, so subclasses add to it and then call showSongs to
     * redraw.
     */
    protected final ArrayList<Song> songs = new ArrayList<>();
    protected RecyclerView songList;
    protected CircularProgressBar progressBar;
    protected FrameLayout emptyView;
    protected FavoritesAdapter adapter;
    /** The queue tag (AppState.sourceName) of this list. */
    protected String queueTag = "";
    /** False for device songs. */
    protected boolean online = true;
    /**
     * Kept so that the same instance is registered in onStart and unregistered in onStop.
     */
    private SongChangeListener songChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        progressBar = findViewById(R.id.pb_song_by_cat);
        emptyView = findViewById(R.id.fl_empty);
        songList = findViewById(R.id.rv_song_by_cat);
        songList.setLayoutManager(new LinearLayoutManager(this));
        // The tapped position is passed straight to play as an index into songs. online is read at
        // this point, so subclasses must set it in their constructor.
        adapter = new FavoritesAdapter(this, songs, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                play(SongListActivity.this, songs, queueTag, position, online);
            }

            @Override
            public void onNone() {
            }
        }, online ? "online" : "offline");
        songList.setAdapter(adapter);
        songChanges = new SongChangeListener(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while visible; since the event is sticky, registering delivers the
        // latest song at once and the rows redraw.
        AppEventBus.getBus().register(songChanges);
    }

    @Override
    protected void onStop() {
        AppEventBus.getBus().unregister(songChanges);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the list, or while it is empty the error layout for the message (err_internet_not_conn,
     * err_server, else no data) with a retry button when retry is given.
     */
    protected void showSongs(int message, View.OnClickListener retry) {
        progressBar.setVisibility(View.GONE);
        // The adapter is told first, so a filled list shows its new rows.
        adapter.notifyDataSetChanged();
        showSongs(songList, emptyView, songs.isEmpty(), message, retry);
    }

    /** Shows the list, or when it is empty the error layout for the message (song search too). */
    public static void showSongs(RecyclerView list, FrameLayout emptyView, boolean empty, int message,
                                 View.OnClickListener retry) {
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // When there are songs, the error layout is hidden and not rebuilt.
        if (!empty) return;
        // Old error views are removed first so repeated calls do not stack layouts.
        emptyView.removeAllViews();
        // Example: err_server picks layout_err_server, while err_no_songs_found or any other
        // message picks layout_err_nodata.
        int layout = message == R.string.err_internet_not_conn ? R.layout.layout_err_internet
                : message == R.string.err_server ? R.layout.layout_err_server : R.layout.layout_err_nodata;
        View view = LayoutInflater.from(emptyView.getContext()).inflate(layout, emptyView, false);
        ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(message);
        View button = view.findViewById(R.id.btn_empty_try);
        button.setOnClickListener(retry);
        // A null retry hides the button.
        button.setVisibility(retry == null ? View.GONE : View.VISIBLE);
        emptyView.addView(view);
    }

    /**
     * Plays songs[position]: the queue is rebuilt from songs (a trailing loading row left out) unless
     * it was built from this very list (tagged tag; an earlier load of the list may differ).
     */
    public static void play(Context context, ArrayList<Song> songs, String tag, int position, boolean online) {
        // The queue is kept only if it came from the same tag and holds the very same Song object
        // at this position. Example: tapping row 3 of the list already playing keeps the queue,
        // but the same list loaded again has new Song objects and rebuilds it. A position past the
        // queue's end also rebuilds it.
        if (!AppState.sourceName.equals(tag) || position >= AppState.queue.size()
                || AppState.queue.get(position) != songs.get(position)) {
            fillQueue(songs);
            AppState.sourceName = tag;
            // Marks the queue as replaced until the service clears the flag on ACTION_PLAY.
            AppState.isNewQueue = true;
        }
        AppState.playPosition = position;
        AppState.isOnline = online;
        // Position and online are set before the start command because the service reads them when
        // it handles ACTION_PLAY.
        context.startService(new Intent(context, PlayerService.class).setAction("action.ACTION_PLAY"));
    }

    /** When the queue was built from the list tagged tag and songs has grown, the queue grows too. */
    public static void extendQueue(ArrayList<Song> songs, String tag) {
        // Grows only the queue this list owns, and only when songs is larger. Example: queue 20,
        // songs 40 after a page; the queue is refilled with 40 and an event is posted, so
        // PlayerService can go on past song 20 if it had stopped there.
        if (AppState.sourceName.equals(tag) && songs.size() > AppState.queue.size()) {
            fillQueue(songs);
            // PlayerService reacts only to the event's type; the empty Playlist carries nothing.
            AppEventBus.getBus().post(new Playlist("", "", null));
        }
    }

    private static void fillQueue(ArrayList<Song> songs) {
        AppState.queue.clear();
        for (Song song : songs) {
            // Null entries such as a loading row are skipped, so the queue can be shorter than
            // songs.
            if (song != null) AppState.queue.add(song);
        }
    }

    /** Redraws the rows when another song starts (the player's sticky Album event). */
    public static class SongChangeListener {
        private final RecyclerView.Adapter<?> adapter;

        public SongChangeListener(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
        }

        /**
         * Sticky, so a listener that has just registered gets the last posted song; the event's
         * contents are ignored.
         */
        @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
        public void onSongChanged(Album song) {
            adapter.notifyDataSetChanged();
        }
    }
}
