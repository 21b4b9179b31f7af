/*
 * Base activity behind the now-playing bar. setUpBar wires the bar once when the layout has it,
 * and updateBar redraws it from the song field and the service's state. The song field is set by
 * loadSong, by onStart and by the bus's song-changed event; the last two prefer the service's
 * current song whenever one exists. The database helper is opened with the bar and closed in
 * onDestroy, and downloads run on their own thread and report back on the UI thread.
 */
package com.norsalix.player;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norsalix.model.Album;
import com.norsalix.model.Playlist;
import com.norsalix.model.Song;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;
import com.norsalix.utils.DatabaseHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Base of the app's activities. Where the layout includes layout_now_playing, drives that bar:
 * the readied or playing song, play/pause, and favourite, download and add-to-playlist actions.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The song the bar shows and acts on. It is null until a song is readied or playing, and until
     * then every bar action does nothing.
     */
    private Song song;
    private TextView titleView;
    private TextView artistView;
    private Button playButton;
    private Button favouriteButton;
    private DatabaseHelper db;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, matched by the unregister in onStop.
        AppEventBus.getBus().register(this);
        // playButton doubles as the set-up flag, so a restart does not wire the bar twice. Layouts
        // without np_play keep it null, and updateBar then returns early.
        if (playButton == null && findViewById(R.id.np_play) != null) {
            setUpBar();
        }
        // The service's song wins over a readied one, so returning to the screen shows what is
        // actually playing.
        if (PlayerService.getCurrentSong() != null) {
            song = PlayerService.getCurrentSong();
        }
        updateBar();
    }

    @Override
    protected void onStop() {
        AppEventBus.getBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // db exists only if the bar was set up.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /** Readies song in the bar without playing it; the bar's play button plays it. */
    public void loadSong(Song song, String from) {
        this.song = song;
        updateBar();
    }

    private void setUpBar() {
        db = new DatabaseHelper(this);
        titleView = findViewById(R.id.np_title);
        artistView = findViewById(R.id.np_artist);
        playButton = findViewById(R.id.np_play);
        favouriteButton = findViewById(R.id.np_favourite);
        // Plays the readied song (AppState.queue/playPosition point at it); once it is the
        // service's song, pauses or resumes it.
        playButton.setOnClickListener(v -> {
            if (song != null) {
                Intent intent = new Intent(this, PlayerService.class);
                intent.setAction(isCurrent() ? "action.ACTION_TOGGLE" : "action.ACTION_PLAY");
                startService(intent);
            }
        });
        favouriteButton.setOnClickListener(v -> {
            if (song != null) {
                boolean favourite = db.toggleFavorite(song);
                favouriteButton.setText(favourite ? R.string.np_unfav : R.string.np_fav);
            }
        });
        findViewById(R.id.np_download).setOnClickListener(v -> {
            if (song != null) {
                download(song);
            }
        });
        findViewById(R.id.np_add_playlist).setOnClickListener(v -> {
            if (song != null) {
                showPlaylists(song);
            }
        });
    }

    private boolean isCurrent() {
        Song current = PlayerService.getCurrentSong();
        // Assumes song is non-null; every caller checks that first.
        return current != null && current.getId().equals(song.getId());
    }

    private void updateBar() {
        if (playButton == null || song == null) {
            return;
        }
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        // Pause shows only when the bar's song is the service's song and it is playing; a
        // different readied song shows play.
        playButton.setText(isCurrent() && PlayerService.isPlaying() ? R.string.np_pause : R.string.np_play);
        favouriteButton.setText(db.isFavorite(song.getId()) ? R.string.np_unfav : R.string.np_fav);
    }

    /** A song started, paused or resumed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSongChanged(Album album) {
        if (PlayerService.getCurrentSong() != null) {
            // Takes the song from the service, not from the event's Album fields.
            song = PlayerService.getCurrentSong();
        }
        updateBar();
    }

    /** Saves the song to the external cache's "temp" folder as <id>.wav, then records it. */
    private void download(final Song item) {
        // Network and file work run off the main thread; only the toast goes back to it.
        new Thread(() -> {
            boolean done = false;
            try {
                File dir = new File(getExternalCacheDir(), "temp");
                dir.mkdirs();
                // Both streams close before addDownload, so the record is written only after the
                // whole copy. Any failure, such as a null or malformed url, skips the record and
                // shows the failure toast.
                try (InputStream in = new URL(item.getUrl()).openStream();
                     OutputStream out = new FileOutputStream(new File(dir, item.getId() + ".wav"))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                db.addDownload(item);
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final int message = done ? R.string.np_downloaded : R.string.np_download_failed;
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
        }).start();
    }

    /** Offers the playlists of the song's kind: offline ones while the queue plays device songs. */
    private void showPlaylists(final Song item) {
        final ArrayList<Playlist> playlists = db.getPlaylists(AppState.isOnline);
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.np_add_playlist);
        // With no playlists, the dialog shows a message instead of choices.
        if (names.length == 0) {
            builder.setMessage(R.string.err_no_playlist_found);
        }
        // which indexes names, built in the same order as playlists.
        builder.setItems(names, (dialog, which) -> db.addSongToPlaylist(playlists.get(which).getId(), item)).show();
    }
}
