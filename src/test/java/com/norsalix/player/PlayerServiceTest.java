/*
 * Tests PlayerService's advance rules on a queue built directly in AppState. setUp resets the app,
 * allows catalogue media and adds two songs. grow appends songs and posts a Playlist on the event
 * bus, which is how a list signals a loaded page, so a service that stopped at the end can go on.
 * Advancing the main looper by 1100 ms lets the current song finish.
 */
package com.norsalix.player;

import static com.norsalix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norsalix.model.Album;
import com.norsalix.model.Playlist;
import com.norsalix.model.Song;
import com.norsalix.utils.AppEventBus;
import com.norsalix.utils.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** PlayerService's rules: on through the queue, stop at its end, go on when it grows. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    @Before
    public void setUp() throws Exception {
        resetApp();
        allowCatalogueMedia();
        grow(2);
    }

    /** The queue grows by n songs, as a list that loaded a page tells the player. */
    private void grow(int n) {
        // Numbering continues from the queue size: with two songs queued, grow(1) adds Song 3.
        for (int i = AppState.queue.size() + 1; n-- > 0; i++) {
            Song song = new Song("s" + i, "Song " + i, "Artist", "Album");
            song.setUrl("http://localhost:8089/media/s0" + i + ".wav");
            AppState.queue.add(song);
        }
        // The posted Playlist is blank; the post itself is the signal.
        AppEventBus.getBus().post(new Playlist("", "", null));
        idle();
    }

    private void assertPlaying(String title, boolean playing) {
        assertEquals(title, PlayerService.getCurrentSong().getTitle());
        assertEquals(playing, PlayerService.isPlaying());
    }

    private void songEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsOnStopsAtTheEndAndGoesOnWhenTheQueueGrows() {
        // Started with a bare play intent, the service plays from the start of the queue.
        Robolectric.buildService(PlayerService.class, new Intent("action.ACTION_PLAY")).create().startCommand(0, 1);
        idle();
        assertPlaying("Song 1", true);
        // The service posts a sticky Album named after the current song.
        assertEquals("Song 1", AppEventBus.getBus().getStickyEvent(Album.class).getName());
        // Growing the queue mid-song must neither restart nor skip the current song.
        grow(1);
        assertPlaying("Song 1", true);
        songEnds();
        assertPlaying("Song 2", true);
        // Song 2 ends and Song 3 plays; Song 3 then ends with nothing after it, so the service
        // stops on Song 3.
        songEnds();
        songEnds();
        assertPlaying("Song 3", false);
        // Adding a song after the stop starts it at once: Song 4, at index 3.
        grow(1);
        assertPlaying("Song 4", true);
        assertEquals(3, AppState.playPosition);
    }
}
