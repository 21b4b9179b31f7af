/*
 * Base for song screens filled page by page from the server. startPaging stores the API method and
 * list id, attaches an end-of-list scroll listener and loads the first page. Each loadPage runs a
 * SongsLoader; a good result appends the songs, grows the playing queue if it came from this list,
 * and advances page. loading blocks overlapping requests, and endReached stops scrolling from
 * loading more after an empty page. The retry listener asks for the same page again.
 */
package com.norsalix.player;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.norsalix.callbacks.SongListResultListener;
import com.norsalix.model.Song;
import com.norsalix.tasks.SongsLoader;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.EndlessScrollListener;

import java.util.ArrayList;

/**
 * A song screen filled from the server page by page: the next page loads when the list is
 * scrolled to its end, until a page comes back empty. A failed page is asked for again by retry.
 */
public abstract class ServerSongsActivity extends SongListActivity {
    /**
     * Created in startPaging; loadPage must not run before it.
     */
    private ConnectionHelper connection;
    private String method;
    private String listId;
    /** The next page to ask for; it rises only when a page brought songs. */
    private int page = 1;
    private boolean endReached;
    private boolean loading;
    /**
     * Handed to the error layouts; it repeats the same page, since page only moves on after a
     * success.
     */
    private final View.OnClickListener retry = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadPage();
        }
    };

    /** Shows the songs the server's method lists for the id, starting with the first page. */
    protected void startPaging(String method, String id) {
        this.method = method;
        listId = id;
        connection = new ConnectionHelper(this, null);
        songList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) songList.getLayoutManager()) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                // The listener's own page number is ignored; only this class's page, which rises
                // only on success, is requested.
                if (!endReached && !loading) loadPage();
            }
        });
        loadPage();
    }

    private void loadPage() {
        // With no connection nothing is requested and loading stays false, so a later scroll or
        // retry can try again.
        if (!connection.isConnected()) {
            showSongs(R.string.err_internet_not_conn, retry);
            return;
        }
        loading = true;
        new SongsLoader(new SongListResultListener() {
            @Override
            public void onComplete() {
                // The progress bar replaces the list only while nothing is shown yet; later pages
                // load behind the visible list.
                if (songs.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    songList.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(String status, String errorCode, String errorMessage, ArrayList<Song> result) {
                // The result can arrive after the screen closed, and its views are then left
                // alone.
                if (isDestroyed()) return;
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (!status.equals("1")) {
                    showSongs(R.string.err_server, retry);
                } else if (errorCode.equals("-1")) {
                    connection.showError(getString(R.string.error_unauth_access), errorMessage);
                } else if (result.isEmpty()) {
                    // Example: pages 1 and 2 brought songs and page 3 brings none. page stays 3,
                    // endReached is set and scrolling loads nothing more, while the songs already
                    // shown keep the list visible.
                    endReached = true;
                    showSongs(R.string.err_no_songs_found, retry);
                } else {
                    page++;
                    songs.addAll(result);
                    // If the player's queue was built from this list, it grows too, and the
                    // service can play on past its former end.
                    extendQueue(songs, queueTag);
                    showSongs(R.string.err_no_songs_found, retry);
                }
            }
        }, connection.buildRequest(method, page, listId, "", "", "")).execute();
    }
}
