/*
 * Builds the home screen of the music player: it inflates the layout, wires a banner pager and
 * four horizontal lists, then fetches banners, albums, artists and trending songs through
 * HomeLoadTask when ConnectionHelper reports a connection. A successful result is appended to the
 * fragment's lists, and recently played songs from DatabaseHelper are added. Adapters are then
 * built and each section is shown or hidden by its size. Taps pass a position and a type string to
 * ConnectionHelper.handleClick, and the PlayRequestListener given to that helper branches on the
 * same strings. Playback choices reach PlayerService through static AppState fields, while other
 * taps push fragments onto the back stack or open SongByCatActivity.
 */
package com.norsalix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsalix.adapters.AlbumAdapter2;
import com.norsalix.adapters.ArtistAdapter2;
import com.norsalix.adapters.BannerAdapter;
import com.norsalix.adapters.SongAdapter;
import com.norsalix.callbacks.ItemClickListener;
import com.norsalix.callbacks.MultiResultListener;
import com.norsalix.callbacks.PlayRequestListener;
import com.norsalix.model.Album;
import com.norsalix.model.AlbumInfo;
import com.norsalix.model.Artist;
import com.norsalix.model.Song;
import com.norsalix.player.BaseActivity;
import com.norsalix.player.MainActivity;
import com.norsalix.player.PlayerService;
import com.norsalix.player.R;
import com.norsalix.player.SongByCatActivity;
import com.norsalix.tasks.HomeLoadTask;
import com.norsalix.utils.AppState;
import com.norsalix.utils.ConnectionHelper;
import com.norsalix.utils.DatabaseHelper;
import com.norsalix.utils.RecyclerItemClickListener;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class HomeFragment extends Fragment
{
    private ConnectionHelper playbackHelper; // checks connectivity, dispatches item clicks and shows ads
    private RecyclerView artistList, songList, albumList, recentList; // artist, trending songs, album, recent songs lists
    /**
     * These lists are created once in onCreateView and only appended to by a successful load. The
     * adapters and the click handlers both read the same lists, so a tap position indexes the list
     * the adapter displayed.
     */
    private ArrayList<Song> recentSongs, trendingSongs; // list of recent, trending songs
    private ArrayList<Artist> artists; // list of popular artists
    private ArrayList<AlbumInfo> banners; // list of banners
    private ArrayList<Album> albums; // list of popular albums
    private DatabaseHelper recentSongsStore; // recently played songs database
    private ArtistAdapter2 artistAdapter; // artist adapter
    private SongAdapter trendingAdapter, recentAdapter; // trending and recent songs adapters
    private AlbumAdapter2 albumAdapter; // album adapter
    /**
     * homeLayout wraps every section and stays hidden until a load succeeds; the other four are
     * per-section rows that updateSectionVisibility shows or hides.
     */
    private LinearLayout homeLayout, trendingLayout, artistLayout, albumLayout, recentLayout;
    private TextView artistAllText, songsAllText, albumsAllText, recentAllText; // show all texts
    private CircularProgressBar progressBar; // progress bar
    private FrameLayout emptyLayout; // to show no internet error
    /**
     * category starts empty and is set to "trend" or "recent" just before it is compared with
     * AppState.sourceName.
     */
    private String errorMessage, category = ""; // error message to show to the user and category of selected songs
    private EnchantedViewPager bannerPager; // banner pager
    private BannerAdapter bannerAdapter; // banner adapter
    private LinearLayout adContainer, adContainer2; // ad container

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Without this the host never calls onCreateOptionsMenu, so the search item would not be
        // added.
        setHasOptionsMenu(true);
        // The helper must exist before loadHome runs below, because loadHome starts by asking it
        // for connectivity and would fail on a null field.
        playbackHelper = new ConnectionHelper(getActivity(), new PlayRequestListener() {
            @Override
            public void onPlay(int position, String type) {
                // The type strings come from the same resources the click handlers pass in; a type
                // matching none of the five branches is ignored.
                if(type.equals(getString(R.string.songs))) {
                    AppState.isOnline = true;
                    category = "trend";
                    // The shared queue is rebuilt only when the current queue came from a
                    // different category. Tapping a second trending song keeps the existing queue
                    // and only moves playPosition. isNewQueue is raised only on a rebuild.
                    if (!AppState.sourceName.equals(category)) {
                        AppState.queue.clear();
                        AppState.queue.addAll(trendingSongs);
                        AppState.sourceName = category;
                        AppState.isNewQueue = true;
                    }
                    // playPosition is written on every tap, rebuild or not, so it indexes
                    // whichever list is now in AppState.queue.
                    AppState.playPosition = position;
                    // The intent carries no song; the position and queue reach the service only
                    // through the AppState fields set above.
                    Intent playIntent = new Intent(getActivity(), PlayerService.class);
                    playIntent.setAction("action.ACTION_PLAY");
                    getActivity().startService(playIntent);
                } else if(type.equals(getString(R.string.recent))) {
                    category = "recent";
                    AppState.isOnline = true;
                    // Unlike the trending branch, the queue is also rebuilt when its contents
                    // differ from recentSongs, compared with List.equals element by element. For
                    // example, with sourceName already "recent" but a queue holding an older set
                    // of songs, the queue is cleared and refilled.
                    if (!AppState.sourceName.equals(category) || !AppState.queue.equals(recentSongs)) {
                        AppState.queue.clear();
                        AppState.queue.addAll(recentSongs);
                        AppState.sourceName = category;
                        AppState.isNewQueue = true;
                    }
                    AppState.playPosition = position;
                    Intent playIntent = new Intent(getActivity(), PlayerService.class);
                    playIntent.setAction("action.ACTION_PLAY");
                    getActivity().startService(playIntent);
                } else if(type.equals(getString(R.string.artist))) {
                    ArtistAlbumsFragment detailFrag = new ArtistAlbumsFragment();
                    Bundle bundle = new Bundle();
                    // The cast throws ClassCastException if the Artist object is not Serializable;
                    // the artist is stored under the "item" key of the new fragment's arguments.
                    bundle.putSerializable("item", (Serializable) artists.get(position));
                    detailFrag.setArguments(bundle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // The fragment hidden is the one at the index equal to the back stack size:
                    // with an empty stack that is index 0, and after one pushed transaction it is
                    // index 1. This holds only while getFragments lists one fragment per stack
                    // entry in push order.
                    ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                    // add is used instead of replace, so the hidden fragment keeps its view.
                    // Popping this back stack entry reverses the transaction, removing the new
                    // fragment and showing the hidden one again.
                    ft.add(R.id.fragment, detailFrag, getString(R.string.albums));
                    ft.addToBackStack(getString(R.string.albums));
                    ft.commit();
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
                } else if(type.equals(getString(R.string.albums))) {
                    // Albums open an activity rather than a fragment, and only the id and name
                    // travel as extras.
                    Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(position).getId());
                    intent.putExtra("name", albums.get(position).getName());
                    startActivity(intent);
                } else if(type.equals(getString(R.string.banner))) {
                    // Banners also pass their song data under the "songs" key, alongside the id
                    // and name.
                    Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                    intent.putExtra("type", getString(R.string.banner));
                    intent.putExtra("id", banners.get(position).getId());
                    intent.putExtra("name", banners.get(position).getName());
                    intent.putExtra("songs", banners.get(position).getSongs());
                    startActivity(intent);
                }
            }
        });
        // Opened here and queried once per successful load to fill the recent songs row.
        recentSongsStore = new DatabaseHelper(getActivity());
        adContainer = view.findViewById(R.id.ll_adView);
        adContainer2 = view.findViewById(R.id.ll_adView2);
        recentSongs = new ArrayList<>();
        artists = new ArrayList<>();
        banners = new ArrayList<>();
        albums = new ArrayList<>();
        trendingSongs = new ArrayList<>();
        progressBar = view.findViewById(R.id.pb_home);
        emptyLayout = view.findViewById(R.id.fl_empty);
        // The error view is inflated with a null parent, so the layout_ attributes of its root are
        // not applied; addView then gives it the frame's default layout parameters.
        LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View errMessage = inflater2.inflate(R.layout.layout_err_internet, null);
        emptyLayout.addView(errMessage);
        // Retry simply reruns loadHome. The lists stay empty until a load succeeds, so a retry
        // after a failure does not fill them twice.
        errMessage.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHome();
            }
        });
        bannerPager = view.findViewById(R.id.viewPager_home);
        // The pager's scale and alpha effects are switched on here, before any adapter exists; the
        // adapter is set only in a successful result.
        bannerPager.useScale();
        bannerPager.useAlpha();
        artistList = view.findViewById(R.id.rv_home_artist);
        // Each list gets its own LayoutManager, because RecyclerView rejects a manager that is
        // already attached to another list.
        LinearLayoutManager horizontalLayoutManager1 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistList.setLayoutManager(horizontalLayoutManager1);
        artistList.setItemAnimator(new DefaultItemAnimator());
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter the list's
        // own size, so it can skip a full layout pass for them.
        artistList.setHasFixedSize(true);
        albumList = view.findViewById(R.id.rv_home_albums);
        LinearLayoutManager horizontalLayoutManager2 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumList.setLayoutManager(horizontalLayoutManager2);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        songList = view.findViewById(R.id.rv_home_songs);
        LinearLayoutManager horizontalLayoutManager3 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songList.setLayoutManager(horizontalLayoutManager3);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        recentList = view.findViewById(R.id.rv_home_recent);
        LinearLayoutManager horizontalLayoutManager4 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentList.setLayoutManager(horizontalLayoutManager4);
        recentList.setItemAnimator(new DefaultItemAnimator());
        recentList.setHasFixedSize(true);
        homeLayout = view.findViewById(R.id.ll_home);
        trendingLayout = view.findViewById(R.id.ll_trending);
        artistLayout = view.findViewById(R.id.ll_artist);
        albumLayout = view.findViewById(R.id.ll_albums);
        recentLayout = view.findViewById(R.id.ll_recent);
        artistAllText = view.findViewById(R.id.tv_home_artist_all);
        songsAllText = view.findViewById(R.id.tv_home_songs_all);
        albumsAllText = view.findViewById(R.id.tv_home_albums_all);
        // Every view loadHome touches is found by this point. The call below must stay after these
        // lookups, because its offline branch writes to emptyLayout and progressBar at once.
        recentAllText = view.findViewById(R.id.tv_home_recent_all);
        // load home at startup
        loadHome();
        // Artist and album rows take taps through a touch listener and are not checked for
        // connectivity here. The song rows differ: their adapters check before calling
        // handleClick.
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playbackHelper.handleClick(position, getString(R.string.artist));
            }
        }));
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playbackHelper.handleClick(position, getString(R.string.albums));
            }
        }));
        // The three see-all texts follow one pattern: create the list fragment, hide the fragment
        // chosen by back stack size, add the new one under a tag, push it and retitle the action
        // bar.
        artistAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArtistsFragment detailFrag = new ArtistsFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, detailFrag, getString(R.string.artist));
                ft.addToBackStack(getString(R.string.artist));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.artist));
            }
        });
        albumsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumsFragment detailFrag = new AlbumsFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, detailFrag, getString(R.string.albums));
                ft.addToBackStack(getString(R.string.albums));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });
        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SongByCategoryFragment detailFrag = new SongByCategoryFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, detailFrag, getString(R.string.all_songs));
                ft.addToBackStack(getString(R.string.all_songs));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.all_songs));
            }
        });
        recentAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // bottomNav is a static field. Any exception here is printed and the tap does
                    // nothing else.
                    DashboardFragment.bottomNav.selectTab(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every item already in the menu is removed first, so repeated calls do not stack a second
        // search item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9); // for collapsible expandable search
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(queryListener); // search event
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void loadHome() {
        // When offline, no task starts; the error frame is shown right away with its retry button.
        if (playbackHelper.isConnected()) {
            HomeLoadTask loadHomeTask;
            loadHomeTask = new HomeLoadTask(new MultiResultListener() {
                @Override
                public void onComplete() {
                    emptyLayout.setVisibility(View.GONE);
                    homeLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String result, ArrayList<AlbumInfo> banner, ArrayList<Album> albumItems, ArrayList<Artist> artistItems, ArrayList<Song> trendingList) {
                    // When getActivity() returns null, no list or view is touched. The ad calls below still
                    // run in that case.
                    if(getActivity() != null) {
                        // Only "1" counts as success. Any other result leaves every list and row
                        // untouched and shows the server error message with its retry button.
                        if (result.equals("1")) {
                            // Lists are appended to, never replaced; ArrayList.addAll throws
                            // NullPointerException if the task passes a null list.
                            banners.addAll(banner);
                            albums.addAll(albumItems);
                            artists.addAll(artistItems);
                            trendingSongs.addAll(trendingList);
                            // Recent songs come from the local store rather than from the task
                            // result.
                            recentSongs.addAll(recentSongsStore.getRecentSongs(true, AppState.limit)); // recently played songs
                            // With nothing queued, the first trending song is loaded so the player
                            // has something ready. sourceName is not changed here.
                            if (AppState.queue.size() == 0 && trendingList.size() > 0) {
                                // Only the queue is filled here; playPosition and sourceName keep
                                // their values. A later trending tap therefore still compares
                                // against the old sourceName and may rebuild the queue.
                                AppState.queue.addAll(trendingList);
                                ((BaseActivity) getActivity()).loadSong(AppState.queue.get(0), "home");
                            }
                            // update recent, trending, popular artist, popular albums visibility
                            updateSectionVisibility();
                            // set up banner viewpager
                            bannerAdapter = new BannerAdapter(getActivity(), banners, playbackHelper);
                            bannerPager.setAdapter(bannerAdapter);
                            // With three or more banners the pager opens on index 1, which has a
                            // page on each side; with one or two banners it stays on index 0.
                            if(bannerAdapter.getCount() > 2)
                                bannerPager.setCurrentItem(1);
                            // setup artist list
                            artistAdapter = new ArtistAdapter2(artists);
                            artistList.setAdapter(artistAdapter);
                            // set up trending list
                            trendingAdapter = new SongAdapter(getActivity(), trendingSongs, new ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    // Connectivity is checked on every tap. When offline, a short
                                    // toast is shown and handleClick is not called.
                                    if (playbackHelper.isConnected()) {
                                        playbackHelper.handleClick(position, getString(R.string.songs));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNone() {

                                }
                            });
                            songList.setAdapter(trendingAdapter);
                            // set up recent songs list
                            recentAdapter = new SongAdapter(getActivity(), recentSongs, new ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    if (playbackHelper.isConnected()) {
                                        playbackHelper.handleClick(position, getString(R.string.recent));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onNone() {

                                }
                            });
                            recentList.setAdapter(recentAdapter);
                            // set up album list
                            albumAdapter = new AlbumAdapter2(albums);
                            albumList.setAdapter(albumAdapter);
                            // The home sections are made visible only after every adapter is in
                            // place.
                            homeLayout.setVisibility(View.VISIBLE);
                            errorMessage = getString(R.string.err_no_artist_found);
                        } else {
                            errorMessage = getString(R.string.err_server);
                            ((TextView) emptyLayout.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        // The spinner is hidden on both success and server error, but only while
                        // the fragment still has an activity.
                        progressBar.setVisibility(View.GONE);
                    }
                    playbackHelper.showAdView(adContainer); // attach ad view to ad container
                    playbackHelper.showAdView(adContainer2); // attach ad view to ad container
                }
            }, playbackHelper.buildRequest("home", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            // Results arrive through the listener callbacks above, not through a return value, so
            // loadHome itself changes no list.
            loadHomeTask.execute();
        } else {
            // On this offline path, the no-connection message replaces whatever text the error
            // frame held, and the spinner is hidden even if it was never shown.
            errorMessage = getString(R.string.err_internet_not_conn);
            ((TextView) emptyLayout.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            emptyLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    // search action
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // Only spaces are encoded, each becoming %20; for example, "red hot" becomes
            // "red%20hot", and every other character is kept. The query is stored in
            // AppState.searchQuery, and the new fragment is given no arguments.
            AppState.searchQuery = query.replace(" ", "%20");
            SearchFragment detailFrag = new SearchFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Unlike the other transitions, this one finds the fragment to hide by the home tag
            // rather than by back stack size.
            ft.hide(fragmentManager.findFragmentByTag(getString(R.string.home)));
            ft.add(R.id.fragment, detailFrag, getString(R.string.search));
            ft.addToBackStack(getString(R.string.search));
            ft.commit();
            // Returning true marks the submit as handled by this listener.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text edits to the SearchView's default handling.
            return false;
        }
    };

    // update visibility of sections
    private void updateSectionVisibility() {
        // update recent songs layout visibility
        if (recentSongs.size() < 3) {
            recentLayout.setVisibility(View.GONE);
        } else {
            recentLayout.setVisibility(View.VISIBLE);
        }
        // update trending songs layout visibility
        if (trendingSongs.size() == 0) {
            trendingLayout.setVisibility(View.GONE);
        } else {
            trendingLayout.setVisibility(View.VISIBLE);
        }
        // update popular artists layout visibility
        if (artists.size() == 0) {
            artistLayout.setVisibility(View.GONE);
        } else {
            artistLayout.setVisibility(View.VISIBLE);
        }
        // update popular albums layout visibility
        if (albums.size() == 0) {
            albumLayout.setVisibility(View.GONE);
        } else {
            albumLayout.setVisibility(View.VISIBLE);
        }
    }
}
