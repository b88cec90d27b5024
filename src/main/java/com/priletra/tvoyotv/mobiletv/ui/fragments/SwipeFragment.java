/*
 * A navigation drawer fragment that inflates the drawer menu and sends each item's click to one
 * listener. The listener acts through the MainFragment and MainActivity singletons and then closes
 * the drawer. The last created instance is kept in a static field so other code can reach it.
 * setUp must run after the view exists to attach the DrawerLayout and the ActionBarDrawerToggle;
 * closing the drawer and handling options items rely on the fields it sets. updateUserUi fills in
 * the user's name and picture from UserData.
 */
package com.priletra.tvoyotv.mobiletv.ui.fragments;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priletra.tvoyotv.mobiletv.MainActivity;
import com.priletra.tvoyotv.mobiletv.R;
import com.priletra.tvoyotv.mobiletv.helpers.Statics;
import com.priletra.tvoyotv.mobiletv.helpers.UserData;
import com.priletra.tvoyotv.mobiletv.util.Util;

public class SwipeFragment extends Fragment {
    /**
     * Set in onCreateView, so it stays null until a view has been created. A later instance
     * replaces it.
     */
    private static SwipeFragment instance;
    /**
     * drawerToggle, drawerLayout and fragmentContainerView are assigned only in setUp.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private View contentView;

    public SwipeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so this fragment receives options item clicks, which the drawer toggle handles.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        contentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        SwipeFragmentOnItemClickListener swipeFragmentOnItemClickListener = new SwipeFragmentOnItemClickListener();

        contentView.findViewById(R.id.user).setOnClickListener(swipeFragmentOnItemClickListener);
        contentView.findViewById(R.id.channels).setOnClickListener(swipeFragmentOnItemClickListener);
        contentView.findViewById(R.id.programs).setOnClickListener(swipeFragmentOnItemClickListener);
        contentView.findViewById(R.id.go_to_time).setOnClickListener(swipeFragmentOnItemClickListener);
        contentView.findViewById(R.id.search).setOnClickListener(swipeFragmentOnItemClickListener);
        // If the layout has no open_settings view, the exception from the null lookup is caught.
        // The other items stay wired and the view is still returned.
        try {
            contentView.findViewById(R.id.open_settings).setOnClickListener(swipeFragmentOnItemClickListener);
        }catch (Exception e){
        }
        // Must come after inflation because updateUserUi looks up views in contentView.
        updateUserUi();

        return contentView;
    }

    public void closeSwipeFragment() {
        // Closes the drawer view found in setUp; setUp must have run first.
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    /**
     * fragmentId is the id of the activity view holding this drawer. The later closeDrawer calls
     * use that view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        FragmentActivity fragmentActivity = getActivity();

        fragmentContainerView = fragmentActivity.findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = fragmentActivity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(fragmentActivity, this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the options menu so it matches the drawer's new closed or open state.
                postDrawerAction();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // While sliding, the whole DrawerLayout is raised above its siblings in its
                // parent.
                SwipeFragment.this.drawerLayout.bringToFront();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                postDrawerAction();
            }
        };

        // syncState is posted so it runs after the pending layout pass, when the drawer's state is
        // known.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void postDrawerAction() {
        // Drawer callbacks can arrive when the fragment is not attached; then the menu is not
        // touched.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up clicks go to the drawer toggle first. This needs setUp to have created
        // drawerToggle.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static SwipeFragment getInstance() {
        return instance;
    }

    /**
     * In landscape with a live MainFragment, the info and channels view opens at the given index.
     * Otherwise the slide pager moves to that page. Example: Programs passes 1, and in portrait
     * this calls setCurrentItem(1).
     */
    private void initSlidePager(int currentItem) {
        MainFragment mainFragment = MainFragment.getInstance();
        if (Util.isLandscapeMode(getActivity()) && mainFragment != null)
            mainFragment.showInfoAndChannels(currentItem);
        else
            showSlidePagerContent(mainFragment, currentItem);
    }

    /**
     * afterLogOut(true) runs before the login activity is opened. Nothing happens without a
     * MainFragment.
     */
    private void logOut(MainFragment mainFragment) {
        if (mainFragment != null) {
            mainFragment.afterLogOut(true);
            mainFragment.openLoginActivity();
        }
    }

    private void showSlidePagerContent(MainFragment mainFragment, int contentIndex) {
        if (mainFragment != null) {
            ViewPager slidePager = mainFragment.getSlidePager();
            if (slidePager != null) {
                slidePager.setCurrentItem(contentIndex);
            }
        }
    }

    private void goToTime(MainFragment mainFragment) {
        if (mainFragment != null)
            mainFragment.showTimePopup();
    }

    /**
     * The views are updated through post, so the changes run on the UI thread. A null name or icon
     * leaves that view as it was. The welcome text is shown only when a name exists.
     */
    public void updateUserUi() {
        final String fullName = UserData.getFullName();
        if (fullName != null) {
            final TextView user = (TextView) contentView.findViewById(R.id.user_name);
            user.post(new Runnable() {
                @Override
                public void run() {
                    user.setText(fullName);
                    user.setTextColor(Util.getColorFromResById(R.color.COMenuIcon, getActivity()));
                    final TextView welcome = (TextView) contentView.findViewById(R.id.welcome_text);
                    if (welcome != null) {
                        welcome.post(new Runnable() {
                            @Override
                            public void run() {
                                welcome.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
        final Bitmap icon = UserData.getIcon();
        if (icon != null) {
            final ImageView userImage = (ImageView) contentView.findViewById(R.id.user_image);
            userImage.post(new Runnable() {
                @Override
                public void run() {
                    userImage.setImageBitmap(icon);
                }
            });
        }
    }

    private class SwipeFragmentOnItemClickListener implements View.OnClickListener {
        /**
         * Returns false without any message when MainFragment is missing. When offline, it clears
         * the previous error dialog and shows a new one asking for internet.
         */
        private boolean isConnected() {
            boolean result = false;
            MainFragment frag = MainFragment.getInstance();
            if (frag != null) {
                boolean connected = com.priletra.android.tools.Util.isNetworkConnected(frag.getActivity());
                if (connected)
                    result = true;
                else {
                    Dialog errorPopup = frag.getErrorPopup();
                    Util.clearDialog(errorPopup);
                    Util.showErrorPopup(frag.getActivity(),
                            Util.getStrFromResById(frag.getActivity(), R.string.s_internet_neede));
                }
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user:
                    // Only a user who is not logged in and is online goes through logOut to the
                    // login screen. The early return keeps the drawer open.
                    if (!Statics.isLoggedIn && isConnected())
                        logOut(MainFragment.getInstance());
                    return;

                case R.id.channels:
                    initSlidePager(0);
                    break;
                case R.id.programs:
                    // With no channels, Programs and Go to time do nothing, but the drawer still
                    // closes.
                    if (!Statics.isChannelsEmpty)
                        initSlidePager(1);
                    break;
                case R.id.go_to_time:
                    if (!Statics.isChannelsEmpty)
                        goToTime(MainFragment.getInstance());
                    break;
                case R.id.open_settings:
                    MainActivity priletraPlayer = MainActivity.getInstance();
                    if(priletraPlayer !=null) {
                        priletraPlayer.showMenuPopup();
                    }
                    break;
                default:
                    break;
            }

            // Reached for every item except user, including unknown ids.
            closeSwipeFragment();
        }
    }

}
