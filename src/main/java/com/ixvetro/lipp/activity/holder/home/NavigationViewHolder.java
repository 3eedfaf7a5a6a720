/*
 * Sets up a DrawerLayout and its NavigationView: it builds the drawer listener, binds the header
 * views, colors some menu titles and fills the header and counters from the stored LippUser.
 * Header clicks and menu selections are routed to LauncherActivity screens. Each time the drawer
 * opens it asks ServicesManager for the current user, and the reply arrives in onCloudUserEnd,
 * which saves the update and redraws the header. Both the context and the activity come from the
 * NavigationView, so that view must live in an Activity. The collapse button swaps two sets of
 * menu groups, tracked by profileGroupsVisible.
 */
package com.ixvetro.lipp.activity.holder.home;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.FacebookUtils;
import com.ixvetro.lipp.utils.LippUtils;
import com.squareup.picasso.Picasso;

public class NavigationViewHolder implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, LippService.CloudUserListener {

    /**
     * True while the four profile groups are shown and the four "other" groups are hidden; onClick
     * flips it.
     */
    boolean profileGroupsVisible = true;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView userPicture;
    private ImageView userCover;
    private ImageView buttonTv;
    private ImageView buttonCollapse;
    private TextView textFullname;
    private TextView textUsername;
    private TextView textStats;

    /**
     * With a toolbar, an ActionBarDrawerToggle drives the toolbar's drawer icon and also handles
     * opening. Without one, a plain listener handles only opening. Either way, each open fetches
     * the profile and tracks a stat event.
     */
    public NavigationViewHolder(DrawerLayout drawerLayout, Toolbar toolbar, NavigationView navigationView) {
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;

        DrawerLayout.DrawerListener drawerListener;
        if (toolbar != null) {
            drawerListener = new ActionBarDrawerToggle(
                    getActivity(), drawerLayout, toolbar, R.string.ok, R.string.done) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    ServicesManager.getInstance(getContext()).lippService_Me(NavigationViewHolder.this);
                    LippApplication.track(getContext(), R.string.stat_event_profile);
                }
            };
        } else {
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    ServicesManager.getInstance(getContext()).lippService_Me(NavigationViewHolder.this);
                    LippApplication.track(getContext(), R.string.stat_event_profile);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            };
        }

        drawerLayout.addDrawerListener(drawerListener);

        // syncState matches the toggle's icon to whether the drawer is open now; the plain
        // listener has no icon to sync.
        if (drawerListener instanceof ActionBarDrawerToggle) {
            ((ActionBarDrawerToggle) drawerListener).syncState();
        }

        // Every header view comes from header 0, so the layout needs at least one header that
        // holds these ids.
        userCover = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_cover);
        userPicture = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_picture);
        buttonTv = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_bt_tv);
        buttonCollapse = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_bt_collapse);
        textFullname = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_fullname);
        textUsername = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_username);
        textStats = this.navigationView.getHeaderView(0).findViewById(R.id.header_profile_stats);

        // init runs last because it reads the header fields bound just above.
        init();
    }

    private void init() {
        updateProfile();
        userPicture.setOnClickListener(this);
        buttonTv.setOnClickListener(this);
        buttonCollapse.setOnClickListener(this);
        // Starting unselected matches profileGroupsVisible being true.
        buttonCollapse.setSelected(false);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getHeaderView(0).setOnClickListener(this);

        // Requiert pour afficher des icones avec un background différent
        navigationView.setItemIconTintList(null);

        Menu menu = navigationView.getMenu();
        MenuItem item;
        // Each listed item gets a span that colors its whole title; any other item keeps its plain
        // title. action_my_lipp reuses the span built at the top of the loop, while the other
        // cases rebuild an identical one.
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            SpannableString spanString = new SpannableString(
                    menu.getItem(i).getTitle().toString());
            switch (item.getItemId()) {

                case R.id.action_my_lipp:
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.red_lipp)), 0, spanString.length(), 0);
                    item.setTitle(spanString);
                    break;

                case R.id.action_my_friends:
                    spanString = new SpannableString(
                            menu.getItem(i).getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.purple)), 0, spanString.length(), 0);
                    item.setTitle(spanString);
                    break;

                case R.id.action_add_friends:
                    spanString = new SpannableString(
                            menu.getItem(i).getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.blue2)), 0, spanString.length(), 0);
                    item.setTitle(spanString);
                    break;

                case R.id.action_they_add_me:
                    spanString = new SpannableString(
                            menu.getItem(i).getTitle().toString());
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.blue1)), 0, spanString.length(), 0);
                    item.setTitle(spanString);
                    break;
            }
        }
    }

    private void updateProfile() {
        // With no stored user, the header and counters are left unchanged.
        LippUser user = LippUser.load(getContext());
        if (user != null) {
            // A custom cover is shown at half opacity, while the fallback gradient is shown fully
            // opaque.
            if (!TextUtils.isEmpty(user.cover)) {
                userCover.setAlpha(0.5f);
                Picasso.with(getContext())
                        .load(user.cover)
                        .into(userCover);
            } else {
                userCover.setAlpha(1f);
                userCover.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_lipp_gradient));
            }

            // The picture is requested with the large-size query suffix, then resized to 112dp
            // square, center-cropped and drawn as a circle with a white border of width 3. The
            // placeholder shows while it loads.
            Picasso.with(getContext())
                    .load(user.picture + "?type=large")
                    .placeholder(R.drawable.placeholder_profile)
                    .resize(LippUtils.Device.dip2Px(getContext(), 112), LippUtils.Device.dip2Px(getContext(), 112))
                    .transform(new CircleTransform(getContext()).borderColor(ContextCompat.getColor(getContext(), android.R.color.white)).borderWidth(3))
                    .centerCrop()
                    .into(userPicture);
            textFullname.setText(user.displayName);
            textUsername.setText(getContext().getString(R.string.navigation_view_profile_username, user.username, user.lippCount));
            textStats.setText(getContext().getString(R.string.navigation_view_profile_stats, user.viewCount, user.likesCount));

            // A count of 0 clears the counter shown before.
            setMenuItemCounter(R.id.action_my_friends, user.followingsCount);
            setMenuItemCounter(R.id.action_they_add_me, user.followersCount);
            setMenuItemCounter(R.id.action_my_lipp, user.lippCount);
        }
    }

    /**
     * Creates the counter action view the first time for an item and reuses it after that. For
     * example, 150 shows "99+", 42 shows "42", and 0 or a negative count sets null text, which
     * clears the old value. An id not in the menu does nothing.
     */
    public void setMenuItemCounter(@IdRes int itemId, int count) {
        MenuItem item = navigationView.getMenu().findItem(itemId);
        if (item != null) {
            if (item.getActionView() == null)
                item.setActionView(R.layout.nav_menu_item_counter);
            TextView counter = item.getActionView().findViewById(R.id.nav_menu_item_counter);
            counter.setText(count > 0 ? count > 99 ? "99+" : "" + count : null);
        }
    }

    private Context getContext() {
        return navigationView.getContext();
    }

    private Activity getActivity() {
        // The cast requires the NavigationView's context to be an Activity.
        return (Activity) navigationView.getContext();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // Both the profile picture and the tv button open the user's own lipps. A click on the
            // rest of the header matches no case and does nothing.
            case R.id.header_profile_picture:
            case R.id.header_profile_bt_tv:
                LauncherActivity.goToMyLipps(getActivity(), LippService.Source.ME_LIPPS);
                break;
            case R.id.header_profile_bt_collapse:
                // The button's selected state and the flag flip together. For example, the first
                // click hides the profile groups and shows the other groups, and a second click
                // reverses it.
                buttonCollapse.setSelected(!buttonCollapse.isSelected());

                profileGroupsVisible = !profileGroupsVisible;
                navigationView.getMenu().setGroupVisible(R.id.group_profile, profileGroupsVisible);
                navigationView.getMenu().setGroupVisible(R.id.group_profile_g1, profileGroupsVisible);
                navigationView.getMenu().setGroupVisible(R.id.group_profile_g2, profileGroupsVisible);
                navigationView.getMenu().setGroupVisible(R.id.group_profile_g3, profileGroupsVisible);

                navigationView.getMenu().setGroupVisible(R.id.group_other, !profileGroupsVisible);
                navigationView.getMenu().setGroupVisible(R.id.group_other_g1, !profileGroupsVisible);
                navigationView.getMenu().setGroupVisible(R.id.group_other_g2, !profileGroupsVisible);
                navigationView.getMenu().setGroupVisible(R.id.group_other_g3, !profileGroupsVisible);

                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Ids not listed here, and the listed ones, all close the drawer and return true, which
        // marks the item as selected.
        switch (item.getItemId()) {
            case R.id.action_add_friends:
                LauncherActivity.goToAddFriendsChoice(getActivity());
                LippApplication.track(getContext(), R.string.stat_event_profile_add);
                break;

            case R.id.action_settings:
                LauncherActivity.goToSettings(getActivity());
                break;

            case R.id.action_they_add_me:
                LauncherActivity.goToUsers(getActivity(), CloudUsersFragment.UsersFragmentType.FOLLOWERS, LippUser.load(getContext()));
                LippApplication.track(getContext(), R.string.stat_event_profile_followers);
                break;

            case R.id.action_my_friends:
                LauncherActivity.goToUsers(getActivity(), CloudUsersFragment.UsersFragmentType.FOLLOWINGS, LippUser.load(getContext()));
                LippApplication.track(getContext(), R.string.stat_event_profile_followings);
                break;

            case R.id.action_my_lipp:
                LauncherActivity.goToMyLipps(getActivity(), LippService.Source.ME_LIPPS);
                break;

            case R.id.action_profile_share:
                LippUtils.Share.shareProfile(getContext());
                break;

            case R.id.action_upload:
                LauncherActivity.goToUpload(getActivity());
                break;

            case R.id.action_feedback:
                LauncherActivity.goToFeedBack(getActivity());
                break;

            case R.id.action_invite:
                FacebookUtils.sendAppInvite(getActivity());
                break;

            case R.id.action_rate:
                LauncherActivity.goToStorePage(getActivity());
                break;
            case R.id.action_fb_page:
                LippApplication.track(getActivity(), R.string.stat_event_about_facebook);
                LauncherActivity.goToFacebookPage(getActivity(), getContext().getString(R.string.facebook_page_id));
                break;
            case R.id.action_instagram_page:
                LippApplication.track(getActivity(), R.string.stat_event_about_instagram);
                LauncherActivity.goToInstagramUser(getActivity(), getContext().getString(R.string.instagram_username));
                break;

            case R.id.action_terms:
                LauncherActivity.goToTerms(getActivity());
                break;
        }

        drawerLayout.closeDrawers();
        return true;
    }

    @Override
    public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception error) {
        // On success, the stored user is updated with the server's result and the header is
        // redrawn, which refreshes the picture, the texts and the counters. On failure, the error
        // is handed to ServicesManager along with the activity.
        if (error == null) {
            LippUser.load(getContext()).update(getContext(), response.result);
            updateProfile();
        } else
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), error);
    }

    /**
     * Adds one more toggle tied to the given toolbar; the listener from the constructor stays
     * registered. This toggle does not fetch the profile on open. A null toolbar is ignored.
     */
    public void addToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            ActionBarDrawerToggle drawerListener = new ActionBarDrawerToggle(
                    getActivity(), drawerLayout, toolbar, R.string.ok, R.string.done);
            drawerLayout.addDrawerListener(drawerListener);
            drawerListener.syncState();
        }
    }
}
