/*
 * Hosts the home screen. A bottom tab bar switches among four lazily created fragments, a
 * navigation drawer is held in NavigationViewHolder, and a floating action menu offers recording,
 * picking a local video and search. onCreate stores the current user id on the Parse installation,
 * registers the device with the service, starts the upload service and then builds the bottom bar,
 * passing this as its listener. Tab changes go through displayFragment, which hides every added
 * fragment and shows or adds the chosen one, so fragments keep their state across switches.
 * Activity results are handled for two request codes and then forwarded to every fragment.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudCategoriesFragment;
import com.ixvetro.lipp.activity.fragment.CloudChannelGroupsFragment;
import com.ixvetro.lipp.activity.fragment.ContestFragment;
import com.ixvetro.lipp.activity.fragment.ProfileFragment;
import com.ixvetro.lipp.activity.holder.home.NavigationViewHolder;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.ui.LippBaseDialogFragment;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.checker.AppRateChecker;
import com.ixvetro.lipp.utils.checker.AppUpdateChecker;
import com.ixvetro.lipp.utils.log.Log;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.parse.ParseInstallation;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;

public class MainActivity extends BaseActivity implements View.OnClickListener, OnMenuTabClickListener, LippBaseDialogFragment.LippBaseDialogFragmentListener {
    /**
     * TAB_DEFAULT and TAB_CHANNELS share position 0; in getFragment, any position other than 1, 2
     * or 3 also maps to the channels fragment.
     */
    public static final int TAB_DEFAULT = 0;
    public static final int TAB_CHANNELS = 0;
    public static final int TAB_DISCOVER = 1;
    public static final int TAB_CONTEST = 2;
    public static final int TAB_PROFILE = 3;

    /**
     * Intent extra key read in onCreate to pick the starting tab.
     */
    private static final String EXTRA_TABINDEX = "TabIndex";

    private BottomBar bottomBar;
    private NavigationViewHolder navigationViewHolder;

    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton floatingActionButtonRecordVideo;
    private FloatingActionButton floatingActionButtonLocalVideo;
    private FloatingActionButton floatingActionButtonSearch;
    private View floatingActionMenuBackground;

    private CloudChannelGroupsFragment homeFragment;
    private CloudCategoriesFragment discoverFragment;
    private ContestFragment contestFragment;
    private ProfileFragment profileFragment;

    /**
     * The tab index becomes the bottom bar's default position; callers should pass one of the TAB_
     * constants.
     */
    public static Intent newIntent(Context context, int tabIndex) {
        Intent starter = new Intent(context, MainActivity.class);
        starter.putExtra(EXTRA_TABINDEX, tabIndex);
        return starter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts transparent; the FAB menu tints the status bar while open and restores
        // transparency when it closes.
        setStatusBarColor(Color.TRANSPARENT);

        navigationViewHolder = new NavigationViewHolder(findViewById(R.id.home_drawer), null, findViewById(R.id.home_navigation));

        // Ties this installation to the locally stored user's id under "lippUserId", saved
        // asynchronously.
        ParseInstallation.getCurrentInstallation().put("lippUserId", LippUser.load(this).id);
        ParseInstallation.getCurrentInstallation().saveInBackground();

        floatingActionMenu = findViewById(R.id.home_fab_menu);

        floatingActionButtonRecordVideo = findViewById(R.id.home_fab_record_video);
        floatingActionButtonRecordVideo.setOnClickListener(this);

        floatingActionButtonLocalVideo = findViewById(R.id.home_fab_local_video);
        floatingActionButtonLocalVideo.setOnClickListener(this);

        floatingActionButtonSearch = findViewById(R.id.home_fab_search);
        floatingActionButtonSearch.setOnClickListener(this);

        floatingActionMenuBackground = findViewById(R.id.home_fab_bg);
        floatingActionMenuBackground.setOnClickListener(this);
        floatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(final boolean opened) {
                // Fades the dim background to alpha 1 on open and to 0 on close over 300 ms. The
                // start callback makes it visible and tints the status bar in both directions.
                ViewPropertyAnimator.animate(floatingActionMenuBackground).alpha(opened ? 1 : 0).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.blue_lipp));
                        floatingActionMenuBackground.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Checks the menu's live state rather than the captured opened flag, so a
                        // reopen during the fade-out keeps the background shown.
                        if (!floatingActionMenu.isOpened()) {
                            floatingActionMenuBackground.setVisibility(View.GONE);
                            setStatusBarColor(Color.TRANSPARENT);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();

                // The circular reveal runs only on API 21 and up, where ViewAnimationUtils exists,
                // and only while the background is attached to a window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && floatingActionMenuBackground.isAttachedToWindow()) {
                    // The reveal centre is the middle of a 56dp button at the menu's bottom-right
                    // corner. For example, with right 1080, bottom 1920 and 168 px for 56dp, the
                    // centre is (996, 1836) and the radius, its distance to (0, 0), is about 2089.
                    int fabSizePx = LippUtils.Device.dip2Px(MainActivity.this, 56);
                    int cx = floatingActionMenu.getRight() - (fabSizePx / 2);
                    int cy = floatingActionMenu.getBottom() - (fabSizePx / 2);
                    float finalRadius = (float) Math.hypot(cx, cy);
                    android.animation.Animator anim;
                    // Opening grows the circle from 0 to the full radius; closing shrinks it back
                    // to 0.
                    if (opened) {
                        anim = ViewAnimationUtils.createCircularReveal(floatingActionMenuBackground, cx, cy, 0, finalRadius);
                    } else {
                        anim = ViewAnimationUtils.createCircularReveal(floatingActionMenuBackground, cx, cy, finalRadius, 0);
                    }
                    anim.start();
                }
            }
        });

        // Device registration is fire-and-forget: the listener only logs, whether or not there is
        // an exception.
        ServicesManager.getInstance(this).lippService_DeviceRegister(new LippService.LippServiceResponseListener() {
            @Override
            public void onLippServiceResponseEnd(LippServiceResponse lippServiceResponse, Exception exception) {
                Log.log(Log.LOG.INFO, "Now");
            }
        });

        // Started on every creation of this activity.
        LippApplication.startLippUploadIntentService(MainActivity.this);

        // After recreation the manager holds the tab fragments it restored, under the tags that
        // displayFragment gave them; they are reused instead of being added again.
        if (savedInstanceState != null) {
            homeFragment = (CloudChannelGroupsFragment) getSupportFragmentManager().findFragmentByTag("CloudChannelGroupsFragment" + TAB_CHANNELS);
            discoverFragment = (CloudCategoriesFragment) getSupportFragmentManager().findFragmentByTag("CloudCategoriesFragment" + TAB_DISCOVER);
            contestFragment = (ContestFragment) getSupportFragmentManager().findFragmentByTag("ContestFragment" + TAB_CONTEST);
            profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment" + TAB_PROFILE);
        }

        // Passing savedInstanceState lets the bar restore its selected tab after recreation.
        bottomBar = BottomBar.attach(findViewById(R.id.home_coordinator_layout), savedInstanceState);
        bottomBar.useFixedMode();
        bottomBar.noTopOffset();
        bottomBar.noNavBarGoodness();
        bottomBar.setActiveTabColor(ContextCompat.getColor(this, R.color.pink_lipp));
        bottomBar.setTextAppearance(R.style.TextAppearance_Widget_Lipp_Medium);
        // Falls back to TAB_DEFAULT when the intent has no tab extra; set before the items, so it
        // applies when the menu is loaded.
        bottomBar.setDefaultTabPosition(getIntent().getIntExtra(EXTRA_TABINDEX, TAB_DEFAULT));
        // Tab selections and reselections arrive in onMenuTabSelected and onMenuTabReSelected.
        bottomBar.setItemsFromMenu(R.menu.menu_home, this);

        // Prompts for an update (from Parse Server's config) and, when its date has come, for a rate.
        AppUpdateChecker.check(this);
        AppRateChecker.check(this, this);
    }

    @Override
    public void onCustomActionViewCreated(LippBaseDialogFragment dialog, View v) {
    }

    @Override
    public void onClickButton(LippBaseDialogFragment dialog, int id) {
        switch (id) {
            case R.id.dialog_bt_positive:
                AppRateChecker.rated(this);
                LauncherActivity.goToStorePage(this);
                break;
            case R.id.dialog_bt_negative:
                AppRateChecker.never(this);
                break;
            case R.id.dialog_bt_neutral:
                AppRateChecker.later(this);
                break;
        }
        dialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bar writes its own state into the bundle before the base class saves.
        bottomBar.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The menu is closed when leaving so it does not stay expanded over the screen.
        if (floatingActionMenu.isOpened()) {
            closeFABMenu();
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A published recording switches to the channels tab. Leaving settings by logout or
        // account deletion sends the user to login.
        switch (requestCode) {
            case LauncherActivity.REQUEST_RECORD:
                switch (resultCode) {
                    case RecordActivity.RESULT_PUBLISHED:
                        bottomBar.selectTabAtPosition(TAB_CHANNELS, false);
                        break;
                }
                break;
            case LauncherActivity.REQUEST_SETTINGS:
                switch (resultCode) {
                    case SettingsActivity.RESULT_LOGOUT:
                    case SettingsActivity.RESULT_DELETE:
                        LauncherActivity.goToLogin(this);
                        break;
                }
                break;
        }

        // Every result also goes to every fragment, hidden ones included; null entries in the
        // manager's list are skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the dimmed background closes the menu, as does choosing record or pick.
            case R.id.home_fab_bg:
                closeFABMenu();
                break;
            case R.id.home_fab_record_video:
                closeFABMenu();
                LauncherActivity.goToRecordVideo(this);
                break;
            case R.id.home_fab_local_video:
                closeFABMenu();
                LauncherActivity.goToPickVideo(this);
                break;
            case R.id.home_fab_search:
                LippApplication.track(this, R.string.stat_event_search_open);
                // Search opens without closing the menu and passes the toolbar view to the
                // launcher.
                LauncherActivity.goToSearch(this, null, findViewById(R.id.lipp_toolbar));
                break;
        }
    }

    private void closeFABMenu() {
        floatingActionMenu.close(true);
    }

    @Override
    protected int getSnackBarContainerId() {
        // While the drawer is open, snackbars attach to the root content view; otherwise they
        // attach to the coordinator layout.
        return ((DrawerLayout) findViewById(R.id.home_drawer)).isDrawerOpen(GravityCompat.START) ? android.R.id.content : R.id.home_coordinator_layout;
    }

    @Override
    public void onMenuTabSelected(@IdRes int menuItemId) {
        switch (menuItemId) {
            case R.id.menu_home_tv:
                displayFragment(TAB_CHANNELS);
                LippApplication.track(this, R.string.stat_event_home_tab_tv);
                break;
            case R.id.menu_home_discover:
                displayFragment(TAB_DISCOVER);
                LippApplication.track(this, R.string.stat_event_home_tab_discover);
                break;
            case R.id.menu_home_contest:
                displayFragment(TAB_CONTEST);
                LippApplication.track(this, R.string.stat_event_home_tab_contest);
                break;
            case R.id.menu_home_profile:
                displayFragment(TAB_PROFILE);
                LippApplication.track(this, R.string.stat_event_home_tab_profile);
                break;
        }
    }

    @Override
    public void onMenuTabReSelected(@IdRes int menuItemId) {
        Fragment fragment = null;
        switch (menuItemId) {
            case R.id.menu_home_tv:
                fragment = getFragment(TAB_CHANNELS);
                break;
            case R.id.menu_home_discover:
                fragment = getFragment(TAB_DISCOVER);
                break;
            case R.id.menu_home_contest:
                fragment = getFragment(TAB_CONTEST);
                break;
            case R.id.menu_home_profile:
                fragment = getFragment(TAB_PROFILE);
                break;
        }

        // Only fragments that implement FragmentTabReselectable react to a repeat tap. An unknown
        // id leaves fragment null, so nothing happens.
        if (fragment instanceof FragmentTabReselectable) {
            ((FragmentTabReselectable) fragment).onTabReselected();
        }
    }

    /**
     * Hides every fragment already added, then shows the target or adds it under a tag of its
     * class name plus position, for example "ContestFragment2". The isAdded checks call
     * getFragment for all four tabs, so the first switch creates all four instances even though
     * only one is added.
     */
    private void displayFragment(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fade animations for enter, exit and both back-stack directions.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        if (getFragment(TAB_CHANNELS).isAdded()) ft.hide(getFragment(TAB_CHANNELS));
        if (getFragment(TAB_DISCOVER).isAdded()) ft.hide(getFragment(TAB_DISCOVER));
        if (getFragment(TAB_CONTEST).isAdded()) ft.hide(getFragment(TAB_CONTEST));
        if (getFragment(TAB_PROFILE).isAdded()) ft.hide(getFragment(TAB_PROFILE));

        Fragment fragment = getFragment(position);
        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(R.id.home_fragment_container, fragment, fragment.getClass().getSimpleName() + position);
        }
        // Allowing state loss lets a switch commit even after state was saved, at the price of
        // that change possibly not being restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Creates each tab's fragment on first request and keeps it in a field. The default branch
     * serves TAB_CHANNELS and any position outside 1 to 3.
     */
    private Fragment getFragment(int position) {
        Fragment fragment;
        switch (position) {
            case TAB_DISCOVER:
                if (discoverFragment == null) {
                    discoverFragment = CloudCategoriesFragment.newInstance();
                }
                fragment = discoverFragment;
                break;
            case TAB_CONTEST:
                if (contestFragment == null) {
                    contestFragment = ContestFragment.newInstance();
                }
                fragment = contestFragment;
                break;
            case TAB_PROFILE:
                if (profileFragment == null) {
                    // The profile fragment is built from the user loaded at first request and is
                    // not rebuilt later.
                    profileFragment = ProfileFragment.newInstance(LippUser.load(this));
                }
                fragment = profileFragment;
                break;
            default:
                if (homeFragment == null) {
                    homeFragment = CloudChannelGroupsFragment.newInstance();
                }
                fragment = homeFragment;
                break;
        }
        return fragment;
    }

    public NavigationViewHolder getNavigationViewHolder() {
        return navigationViewHolder;
    }

    /**
     * Called by fragments as their lists scroll; the FAB menu reacts only to moves of more than 4
     * px. With dy 10 the menu hides, with dy -10 it shows, and dy 3 changes nothing.
     */
    public void onFragmentScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (Math.abs(dy) > 4) {
            if (dy > 0) {
                floatingActionMenu.hideMenu(true);
            } else {
                floatingActionMenu.showMenu(true);
            }
        }
    }

    /**
     * Fragments implement this to respond when their already-selected tab is tapped again.
     */
    public interface FragmentTabReselectable {
        void onTabReselected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks up the fragment for the bar's current position and calls its onResume directly.
        Fragment fragment = getFragment(bottomBar.getCurrentTabPosition());
        fragment.onResume();
    }
}
