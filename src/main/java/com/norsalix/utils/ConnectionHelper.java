/*
 * Wraps one Context and one PlayRequestListener for a screen. isConnected asks ConnectivityManager
 * for an active, connected network, and buildRequest produces the server URL and JSON body pair
 * the ApiTask subclasses take. showError and showAdView put up a dialog or a banner, and
 * handleClick relays a row tap to the listener's onPlay.
 */
package com.norsalix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.player.R;

import org.json.JSONException;
import org.json.JSONObject;

import ads.standin.BannerAdView;

/**
 * What every screen needs around the network: the connectivity check, the server request, the
 * error dialog and the ad banner. Taps go through handleClick back to the screen's listener.
 */
public class ConnectionHelper {
    private final Context context;
    private final PlayRequestListener listener;

    public ConnectionHelper(Context context, PlayRequestListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void handleClick(int position, String type) {
        listener.onPlay(position, type);
    }

    public void showError(String title, String message) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The server's address (a setting) and the JSON body of one API call. The API's further
     * fields are always sent empty by this app, so they are not sent.
     */
    public Pair<String, String> buildRequest(String method, int page, String id, String artistId, String search,
                                             String type, String... unused) {
        try {
            // org.json drops a key whose value is null, so a null id, artist_id, search or type is
            // left out of the body rather than written as null.
            JSONObject body = new JSONObject().put("method", method).put("page", page).put("id", id)
                    .put("artist_id", artistId).put("search", search).put("type", type)
                    .put("api_key", context.getString(R.string.api_key));
            return new Pair<>(context.getString(R.string.server_url), body.toString());
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public void showAdView(LinearLayout container) {
        // Clearing first keeps a single banner in the container however often this is called.
        container.removeAllViews();
        container.addView(new BannerAdView(context));
    }
}
