/*
 * A started service that plays AppState's shared queue one song at a time. onStartCommand either
 * prepares the song at playPosition or pauses and resumes. Preparation is asynchronous: onPrepared
 * starts playback, records the song and posts it. onCompletion moves playPosition on and prepares
 * the next song. At the queue's end stoppedAtEnd stays set until onQueueChanged sees the queue
 * grow and continues. currentSong and playing are static, so screens read them without binding.
 */
package com.norsalix.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.norsalix.model.Album;
import com.norsalix.model.Playlist;
import com.norsalix.model.Song;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;
import com.norsalix.utils.DatabaseHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Plays AppState.queue from AppState.playPosition with a MediaPlayer and runs on into the
 * next songs. "action.ACTION_PLAY" plays the song at playPosition, "action.ACTION_TOGGLE"
 * pauses or resumes. Each song start is recorded in recent and posted as a sticky Album event.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Static, so screens read them through the getters; they hold the last song prepared and
     * whether the player is running.
     */
    private static Song currentSong;
    private static boolean playing;

    private MediaPlayer player;
    private DatabaseHelper db;
    /**
     * True only from onPrepared until the next play(); the toggle is ignored before then, as
     * MediaPlayer does not allow pause or start before it is prepared.
     */
    private boolean prepared;
    /**
     * Set when the queue's last song finished; any new play or a resume clears it.
     */
    private boolean stoppedAtEnd;

    public static Song getCurrentSong() {
        return currentSong;
    }

    public static boolean isPlaying() {
        return playing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DatabaseHelper(this);
        AppEventBus.getBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent == null ? null : intent.getAction();
        if ("action.ACTION_PLAY".equals(action)) {
            // Clears the flag that SongListActivity.play sets when it rebuilt the queue.
            AppState.isNewQueue = false;
            play();
        } else if ("action.ACTION_TOGGLE".equals(action) && prepared) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
                stoppedAtEnd = false;
            }
            // Read back from the player instead of assumed, then posted so the screens redraw.
            playing = player.isPlaying();
            postSong();
        }
        return START_NOT_STICKY;
    }

    /** Prepares queue[playPosition]; it starts in onPrepared. */
    private void play() {
        // An empty queue or a position out of range does nothing and leaves the previous song
        // state.
        if (AppState.playPosition < 0 || AppState.playPosition >= AppState.queue.size()) {
            return;
        }
        currentSong = AppState.queue.get(AppState.playPosition);
        playing = false;
        prepared = false;
        stoppedAtEnd = false;
        // One MediaPlayer is reused; reset returns it to idle, so setDataSource is allowed
        // whatever state it was in.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        player.reset();
        try {
            player.setDataSource(currentSong.getUrl());
            // Asynchronous, so a streamed URL does not block the main thread. A failing source is
            // only logged, leaving prepared and playing false.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        playing = true;
        // Recorded when the song actually starts, together with whether it came from an online
        // list.
        db.addRecentSong(currentSong, AppState.isOnline);
        postSong();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        // Example: with 5 songs at position 3, completion moves to 4 and plays it. At position 4
        // the service marks stoppedAtEnd and posts the stopped state.
        if (AppState.playPosition + 1 < AppState.queue.size()) {
            AppState.playPosition++;
            play();
        } else {
            stoppedAtEnd = true;
            postSong();
        }
    }

    /** The queue grew (a list loaded another page): go on if playback had stopped at its end. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueueChanged(Playlist playlist) {
        if (stoppedAtEnd && AppState.playPosition + 1 < AppState.queue.size()) {
            AppState.playPosition++;
            play();
        }
    }

    private void postSong() {
        // Sticky, so a screen that registers later still gets the current song at once. Only id,
        // title (in the name slot) and artist are carried, and the image fields are empty.
        AppEventBus.getBus().postSticky(new Album(currentSong.getId(), currentSong.getTitle(), "", "",
                currentSong.getArtist()));
    }

    @Override
    public void onDestroy() {
        AppEventBus.getBus().unregister(this);
        if (player != null) {
            player.release();
        }
        db.close();
        // The static flag outlives the service, so it is reset here.
        playing = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only ever started, never bound.
        return null;
    }
}
