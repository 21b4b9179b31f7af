/*
 * Lists the user's saved playlists from DatabaseHelper in a two-column grid, with an add button
 * that opens a dialog for naming a new playlist. The fragment owns the playlists list that the
 * adapter wraps; each refresh clears and refills that same object and then notifies the adapter,
 * so the adapter's reference stays valid. Refreshes happen on every resume after the first, when
 * the page becomes visible after its view exists, and after a playlist is added, and the adapter's
 * onNone callback re-runs the empty check. A tapped playlist opens SongByOFFPlaylistActivity with
 * the Playlist object as the "item" extra.
 */
package com.norsalix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.PlaylistAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Playlist;
import com.norsalix.player.SongByOFFPlaylistActivity;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.DatabaseHelper;

import java.util.ArrayList;

public class MyPlaylistFragment2 extends Fragment {

    /**
     * The exact list object handed to the adapter; refreshes must change it in place rather than
     * assign a new list, or the adapter would keep showing the old one.
     */
    private ArrayList<Playlist> playlists;
    private DatabaseHelper playlistStore;
    private Button addButton;
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private ConnectionHelper playlistSelector;
    private FrameLayout emptyView;
    private SearchView searchView;
    /**
     * False until the first onResume, which skips reloading because onCreateView has just read the
     * playlists.
     */
    private Boolean loaded = false;

    /**
     * Same search handling as the artist grid: filter on each change while expanded, leave submit
     * to SearchView.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    /**
     * Re-inflates the empty message into a cleared container each time it finds no playlists, so
     * repeated calls never stack messages.
     */
    private void updateEmptyState() {
        if (playlists.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.removeAllViews();
            LayoutInflater inflater_err = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater_err.inflate(com.norsalix.player.R.layout.layout_err_nodata, null);
            TextView textMessage = (TextView) view.findViewById(com.norsalix.player.R.id.tv_empty_msg);
            textMessage.setText(getString(com.norsalix.player.R.string.err_no_playlist_found));
            view.findViewById(com.norsalix.player.R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(view);
        }
    }

    /**
     * Builds a new title-less dialog on each call; the typed name is used only when the add button
     * is pressed.
     */
    private void showAddPlaylistDialog() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialogAddPlaylist = new Dialog(getActivity());
        dialogAddPlaylist.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAddPlaylist.setContentView(com.norsalix.player.R.layout.layout_dialog_add_playlist);
        final EditText edittextNewPlaylist = (EditText) dialogAddPlaylist.findViewById(com.norsalix.player.R.id.et_dialog_addplay);
        ImageView imageviewClose = (ImageView) dialogAddPlaylist.findViewById(com.norsalix.player.R.id.iv_addplay_close);
        Button buttonAdd = (Button) dialogAddPlaylist.findViewById(com.norsalix.player.R.id.button_addplay_add);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed copy decides emptiness only: a blank or whitespace-only entry does
                // nothing and the dialog stays open.
                String newPlaylistName = edittextNewPlaylist.getText().toString().trim();
                if (!newPlaylistName.isEmpty()) {
                    playlists.clear();
                    // The collection createPlaylist returns replaces the list contents, so the
                    // grid then shows whatever that call returned.
                    playlists.addAll(playlistStore.createPlaylist(edittextNewPlaylist.getText().toString(), false));
                    Toast.makeText(getActivity(), getString(com.norsalix.player.R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                    dialogAddPlaylist.dismiss();
                }
            }
        });
        imageviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddPlaylist.dismiss();
            }
        });

        // The transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        dialogAddPlaylist.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogAddPlaylist.getWindow().getAttributes().windowAnimations = com.norsalix.player.R.style.DialogAnimation;
        dialogAddPlaylist.show();
        // Stretches the dialog window to full width with height fitted to its content.
        dialogAddPlaylist.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focus and keyboard are posted to a later pass of the main thread's message loop, so they
        // run after show() has returned rather than inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                edittextNewPlaylist.requestFocus();
                imm.showSoftInput(edittextNewPlaylist, 0);
            }
        });
    }

    public static MyPlaylistFragment2 newInstance(int args) {
        return new MyPlaylistFragment2();
    }

    /**
     * The first resume only marks the fragment loaded; each later resume rereads the database so
     * changes made while it was paused appear.
     */
    @Override
    public void onResume() {
        if (loaded && adapter != null) {
            playlists.clear();
            playlists.addAll(playlistStore.getPlaylists(false));
            adapter.notifyDataSetChanged();
            updateEmptyState();
        } else
            loaded = true;

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.norsalix.player.R.layout.fragment_my_playlist, container, false);
        playlistStore = new DatabaseHelper(getActivity());
        playlistSelector = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String listType) {
                Intent playlistIntent = new Intent(getActivity(), SongByOFFPlaylistActivity.class);
                // The whole Playlist goes into the intent, which the putExtra overloads allow only
                // for Serializable or Parcelable objects.
                playlistIntent.putExtra("item", adapter.getItem(position));
                startActivity(playlistIntent);
            }
        });
        // A new list for each created view, filled synchronously from the database before the
        // adapter is built.
        playlists = new ArrayList<>();
        playlists.addAll(playlistStore.getPlaylists(false));
        addButton = (Button) rootView.findViewById(com.norsalix.player.R.id.button_add_myplaylist);
        emptyView = (FrameLayout) rootView.findViewById(com.norsalix.player.R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(com.norsalix.player.R.id.rv_myplaylist);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPlaylistDialog();
            }
        });
        // The adapter gets the same list object; whenever it calls onNone the fragment re-checks
        // the list size and swaps in the empty message if needed.
        adapter = new PlaylistAdapter(getActivity(), playlists, new ItemClickListener() {
            @Override
            public void onNone() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                playlistSelector.handleClick(position, "");
            }
        }, false);
        recyclerView.setAdapter(adapter);
        updateEmptyState();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search item; collapsing to an icon is what queryListener
        // checks with isIconified.
        menu.clear();
        inflater.inflate(com.norsalix.player.R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(com.norsalix.player.R.id.menu_search),
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(com.norsalix.player.R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Before onCreateView the adapter is null and nothing reloads; onCreateView reads the
        // playlists itself.
        if (isVisibleToUser && adapter != null) {
            playlists.clear();
            playlists.addAll(playlistStore.getPlaylists(false));
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

        super.setUserVisibleHint(isVisibleToUser);
    }
}
