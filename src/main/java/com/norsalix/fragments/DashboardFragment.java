/*
 * Hosts a bottom navigation bar with four items and a centre button, swapping the matching
 * fragment into the fragment_dash container and setting the action bar title. The home fragment is
 * shown when the view is created. Item taps go through navigateTo, while the centre button opens
 * OfflineMusicActivity instead of swapping fragments.
 */
package com.norsalix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsalix.player.MainActivity;
import com.norsalix.player.OfflineMusicActivity;
import com.norsalix.player.R;
import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.SpaceItem;
import com.irfaan008.irbottomnavigation.SpaceOnClickListener;

public class DashboardFragment extends Fragment {
    private FragmentManager fragmentManager;
    /**
     * Static, so a single reference is shared by all instances and is overwritten each time a view
     * is created.
     */
    static SpaceNavigationView bottomNav;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        setHasOptionsMenu(true);

        // This is the manager that holds this fragment, not its child manager, so navigateTo's
        // transactions act on the host's fragment_dash container.
        fragmentManager = getFragmentManager();

        bottomNav = (SpaceNavigationView) mainView.findViewById(R.id.space);
        bottomNav.initWithSaveInstanceState(savedInstanceState);
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.home), R.mipmap.ic_home_bottom));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.recent), R.mipmap.ic_recent));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.categories), R.mipmap.ic_categories));
        bottomNav.addSpaceItem(new SpaceItem(getString(R.string.latest), R.mipmap.ic_latest));

        // Initial content, titled with the home string, before any item is tapped.
        navigateTo(new HomeFragment(), getString(R.string.home));

        bottomNav.setSpaceOnClickListener(new SpaceOnClickListener() {
            @Override
            public void onItemClick(int itemIndex, String itemName) {
                Fragment fragment;
                // The indexes follow the order in which the items were added above. Index 1 is
                // titled recently_played, not the bar's label recent.
                switch (itemIndex) {
                    case 0:
                        fragment = new HomeFragment();
                        navigateTo(fragment, getString(R.string.home));
                        break;
                    case 1:
                        fragment = new RecentSongsFragment();
                        navigateTo(fragment, getString(R.string.recently_played));
                        break;
                    case 2:
                        fragment = new CategoriesFragment();
                        navigateTo(fragment, getString(R.string.categories));
                        break;
                    case 3:
                        fragment = new LatestFragment();
                        navigateTo(fragment, getString(R.string.latest));
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onCentreButtonClick() {
                Intent playerActivity = new Intent(getActivity(), OfflineMusicActivity.class);
                startActivity(playerActivity);
            }

            // Tapping the current item again does nothing, so the shown fragment is not rebuilt.
            @Override
            public void onItemReselected(int itemIndex, String itemName) {

            }

        });

        return mainView;
    }

    /**
     * A title equal to the search string stacks the fragment over the current one so Back returns
     * to it; any other title replaces the container's content and adds no back stack entry.
     */
    public void navigateTo(Fragment fragment, String reqFragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // search is added over the current fragment and kept on the back stack
        if (reqFragment.equals(getString(R.string.search))) {
            // Hides the fragment whose index in the manager's list equals the back stack count;
            // for example, with no entries it hides the fragment at index 0.
            transaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            transaction.add(R.id.fragment_dash, fragment, reqFragment);
            transaction.addToBackStack(reqFragment);
        } else {
            transaction.replace(R.id.fragment_dash, fragment, reqFragment);
        }

        // After the commit the action bar title is set, which needs the host activity to be a
        // MainActivity.
        transaction.commit();

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(reqFragment);
    }
}
