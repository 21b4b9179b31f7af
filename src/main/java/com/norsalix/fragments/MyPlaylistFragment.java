/*
 * Lists the playlists stored through DatabaseHelper in a two-column grid, adds new ones through a
 * dialog, and opens a tapped playlist in SongByMyPlaylistActivity. The fragment keeps its own
 * playlists list, filled from the database when the view is made and replaced after an add by the
 * list that createPlaylist returns. The adapter is built over that same list, so clearing and
 * refilling it and then calling notifyDataSetChanged updates the grid. updateEmptyView decides
 * between grid and placeholder after each change, and is also run from the adapter's onNone
 * callback. The search menu filters the adapter as text changes.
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
import com.norsalix.player.R;
import com.norsalix.player.SongByMyPlaylistActivity;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.DatabaseHelper;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {
    private RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;
    private DatabaseHelper playlistDb;
    private ArrayList<Playlist> playlists;
    private ConnectionHelper playbackHelper;
    private Button addButton;
    private FrameLayout emptyContainer;
    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_playlist,
                container, false);
        playlistDb = new DatabaseHelper(getActivity());
        playbackHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String url) {
                Intent intent = new Intent(getActivity(),SongByMyPlaylistActivity.class);
                // The whole Playlist at that adapter position is passed as the item extra.
                intent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        // The rows are copied into the fragment's own list, which the adapter below shares rather
        // than copying.
        playlists.addAll(playlistDb.getPlaylists(true));
        addButton = (Button) rootView.findViewById(R.id.button_add_myplaylist);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_myplaylist);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });
        // Created once per view over playlists, so later refills of that list reach it through
        // notifyDataSetChanged.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new ItemClickListener() {
            @Override
            public void onNone() {
                updateEmptyView();
            }

            @Override
            public void onItemClick(int position) {
                playbackHelper.handleClick(position, "");
            }
        }, true);
        recyclerView.setAdapter(playlistAdapter);
        // Sets the initial choice between the grid and the placeholder before the view is
        // returned.
        updateEmptyView();
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Opens a title-less dialog with a name field and a close icon. Add ignores a name that is
     * blank after trimming: "   " does nothing and the dialog stays open. A valid name is stored,
     * the list is reloaded, and the dialog closes.
     */
    private void showAddPlaylistDialog(){
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText editText = (EditText) dialog.findViewById(R.id.et_dialog_addplay);

        ImageView imageClose = (ImageView) dialog.findViewById(R.id.iv_addplay_close);

        Button btnAdd = (Button) dialog.findViewById(R.id.button_addplay_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!editText.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // The name is stored as typed, without trimming, so " Rock " keeps its spaces.
                    // The returned list then replaces the fragment's list.
                    playlists.addAll(playlistDb.createPlaylist(editText.getText().toString(), true));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    dialog.dismiss();
                }
            }
        });

        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Makes the dialog full width, with its height fitted to the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Handle the keyboard
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // This runs on a later main-looper pass, after show() has returned, so the field
                // takes focus and the keyboard is requested once the dialog is up.
                editText.requestFocus();
                imm.showSoftInput(editText, 0);
            }
        });
    }

    /**
     * Decides by the size of the fragment's own list. The placeholder is emptied and rebuilt on
     * each call, with its retry button hidden.
     */
    private void updateEmptyView(){
        if(playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else {
            emptyContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflaterAndroid = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflaterAndroid.inflate(R.layout.layout_err_nodata, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_empty_msg);
            textView .setText(getString(R.string.err_no_playlist_found));
            View button = view.findViewById(R.id.btn_empty_try);
            button.setVisibility(View.GONE);
            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),9);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text is filtered only while the search view is expanded. The adapter is built in
            // onCreateView, so here the null check guards only against a menu made without a view.
            if(playlistAdapter != null && !searchView.isIconified()) {
                playlistAdapter.getFilter().filter(newText);
                playlistAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };
}
