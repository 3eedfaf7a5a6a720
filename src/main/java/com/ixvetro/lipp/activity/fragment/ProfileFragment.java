/*
 * Shows one user's profile: a collapsing header with cover, picture, counters and follow or
 * settings buttons, plus a two-tab pager of that user's lipps. The user arrives as a serializable
 * argument and is drawn at once by refreshView, which renders only when the object is populated. A
 * fresh copy is then fetched through lippService_CloudUser; the result replaces cloudUser and
 * triggers another refreshView. cloudUserCall is non-null only while that fetch is in flight,
 * which stops onViewCreated and onHiddenChanged from starting a second one. Most branches split on
 * whether the shown user is the signed-in LippUser. Follow and unfollow go through a separate
 * listener that re-renders on success.
 */
package com.ixvetro.lipp.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.activity.TVActivity;
import com.ixvetro.lipp.activity.adapter.holder.ProfileLippsHolder;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit2.Call;

public class ProfileFragment extends Fragment implements View.OnClickListener, LippService.CloudUserListener {

    /**
     * The argument key is the CloudUser class's simple name; onCreate reads it back with the same
     * key.
     */
    public static ProfileFragment newInstance(CloudUser cloudUser) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle b = new Bundle();
        b.putSerializable(CloudUser.class.getSimpleName(), cloudUser);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Replaced by the server's copy in onCloudUserEnd; refreshView and the tab pages read from it.
     */
    private CloudUser cloudUser;

    // region Views

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProfileTabsAdapter adapter;

    private View profileHeader;
    private ImageView cover;
    private ImageView picture;
    private TextView displayName;
    private TextView details;

    private TextView views;
    private TextView likes;
    private TextView followers;
    private TextView followings;

    private Button followButton;
    private Button settingsButton;
    private ImageView instagramButton;
    private ImageView snapchatButton;

    // endregion

    private Call<CloudUserLippServiceResponse> cloudUserCall;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cloudUser = (CloudUser) getArguments().getSerializable(CloudUser.class.getSimpleName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The picture view gets a shared-element transition name so an image can animate into it
        // from another screen.
        ViewCompat.setTransitionName(view.findViewById(R.id.profile_picture), "transition:picture");
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        collapsingToolbarLayout = view.findViewById(R.id.profile_collapsing_toolbar);
        toolbar = view.findViewById(R.id.profile_toolbar);

        tabLayout = view.findViewById(R.id.profile_tablayout);
        viewPager = view.findViewById(R.id.profile_viewpager);

        profileHeader = view.findViewById(R.id.profile_header);
        cover = view.findViewById(R.id.profile_cover);
        picture = view.findViewById(R.id.profile_picture);
        displayName = view.findViewById(R.id.profile_displayname);
        details = view.findViewById(R.id.profile_details);

        followButton = view.findViewById(R.id.profile_follow);
        settingsButton = view.findViewById(R.id.profile_settings);
        instagramButton = view.findViewById(R.id.profile_bt_instagram);
        snapchatButton = view.findViewById(R.id.profile_bt_snapchat);

        views = view.findViewById(R.id.profile_views_value);
        likes = view.findViewById(R.id.profile_likes_value);
        followers = view.findViewById(R.id.profile_followers_value);
        followings = view.findViewById(R.id.profile_followings_value);

        view.findViewById(R.id.profile_followers).setOnClickListener(this);
        view.findViewById(R.id.profile_followings).setOnClickListener(this);

        followButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        instagramButton.setOnClickListener(this);
        snapchatButton.setOnClickListener(this);

        // The expanded title is made transparent, so the name appears only in the collapsed
        // toolbar; the header's displayName view shows it when expanded.
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        adapter = new ProfileTabsAdapter();
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets a custom view with a title and a details line. This has to happen before
        // refreshView, which updates the details TextView inside these custom views and would fail
        // on tabs without one.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                LinearLayout customTabView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_profile_tab, null);
                ((TextView) customTabView.findViewById(R.id.title)).setText(adapter.getPageTitle(i));
                ((TextView) customTabView.findViewById(R.id.details)).setText(adapter.getPageDetails(i));
                customTabView.setSelected(tab.isSelected());
                tab.setCustomView(customTabView);
            }
        }

        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);

        // The options menu is enabled only for the signed-in user's own profile; other profiles
        // get an up arrow instead.
        if (LippUser.load(getContext()).equals(cloudUser)) {
            setHasOptionsMenu(true);
        } else {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The 16dp start inset is converted to pixels for the current density; the end inset is 0.
        toolbar.setContentInsetsAbsolute(LippUtils.Device.dip2Px(getContext(), 16), 0);

        refreshView();

        // The guard avoids a second request if one from an earlier view creation is still pending.
        if (cloudUserCall == null) {
            cloudUserCall = ServicesManager.getInstance(getContext()).lippService_CloudUser(LippUser.load(getContext()), cloudUser, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when the shown user id matches the signed-in user id.
        if (LippUser.load(getContext()).id.equals(cloudUser.id)) {
            inflater.inflate(R.menu.fragment_profile, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_add_friends:
                LauncherActivity.goToAddFriendsChoice(getActivity());
                // The analytics "from" value records whether the action came from the user's own
                // profile or someone else's.
                LippApplication.track(getContext(), R.string.stat_event_profile_add,
                        new StatPropertiesHelper(getContext())
                                .from(cloudUser.id.equals(LippUser.load(getContext()).id) ? R.string.stat_param_value_from_me : R.string.stat_param_value_from_profile)
                                .build());
                break;

            case R.id.action_settings:
                LauncherActivity.goToSettings(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        // The status bar starts black; applyPalette may later tint it from the cover image.
        super.onAttach(context);
        ((BaseActivity) getActivity()).setStatusBarColor(Color.BLACK);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (cloudUserCall == null) {
                cloudUserCall = ServicesManager.getInstance(getContext()).lippService_CloudUser(LippUser.load(getContext()), cloudUser, this);
            }

            ((BaseActivity) getActivity()).setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Does nothing until cloudUser is populated, so a sparse user from the arguments leaves the
     * layout defaults until the fetch returns. Both display name fields fall back to the username
     * when the display name is empty.
     */
    private void refreshView() {
        if (cloudUser.isPopulated()) {

            collapsingToolbarLayout.setTitle(!TextUtils.isEmpty(cloudUser.displayName) ? cloudUser.displayName : cloudUser.username);

            // The cover is loaded as a square sized to the header's measured height. Before
            // layout, that height is 0, so a third of the screen height is used instead, for
            // example 640px on a 1920px-tall screen.
            int coverSize;
            if (profileHeader.getMeasuredHeight() > 0) {
                coverSize = profileHeader.getMeasuredHeight();
            } else {
                coverSize = LippUtils.Device.getScreenHeight(getContext()) / 3;
            }

            Picasso.with(getContext())
                    .load(cloudUser.cover)
                    .resize(coverSize, coverSize)
                    .centerCrop()
                    .into(cover, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The cover is only read as a bitmap after Picasso reports success, so
                            // the drawable is the loaded image rather than a placeholder; the
                            // palette is then computed asynchronously.
                            Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
                            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    applyPalette(palette);
                                }
                            });
                        }

                        @Override
                        public void onError() {
                        }
                    });

            Picasso.with(getContext())
                    .load(cloudUser.picture)
                    .transform(new CircleTransform(getContext()))
                    .placeholder(R.drawable.placeholder_profile)
                    .into(picture);

            displayName.setText(!TextUtils.isEmpty(cloudUser.displayName) ? cloudUser.displayName : cloudUser.username);
            details.setText(getContext().getString(R.string.profile_details, cloudUser.username, cloudUser.lippCount));

            views.setText("" + cloudUser.viewCount);
            likes.setText("" + cloudUser.likesCount);
            followers.setText("" + cloudUser.followersCount);
            followings.setText("" + cloudUser.followingsCount);

            // On the user's own profile both social buttons stay visible even without links;
            // onClick sends empty links to settings.
            if (cloudUser.id.equals(LippUser.load(getContext()).id)) {
                settingsButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.GONE);

                instagramButton.setVisibility(View.VISIBLE);
                snapchatButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.GONE);

                // The follow state is read from the locally loaded signed-in user, not from
                // cloudUser, so refreshView shows whatever that stored user holds.
                boolean isFollowed = LippUser.load(getContext()).isFollowing(cloudUser);
                followButton.setSelected(isFollowed);
                followButton.setText(isFollowed ? R.string.followed : R.string.follow);

                // INVISIBLE rather than GONE keeps the buttons' space in the layout when a link is
                // absent.
                instagramButton.setVisibility(cloudUser.hasSocialLinks() && !TextUtils.isEmpty(cloudUser.socialLinks.INSTAGRAM) ? View.VISIBLE : View.INVISIBLE);
                snapchatButton.setVisibility(cloudUser.hasSocialLinks() && !TextUtils.isEmpty(cloudUser.socialLinks.SNAPCHAT) ? View.VISIBLE : View.INVISIBLE);
            }

            // Only the details lines of the tabs are refreshed; the titles were set once in
            // onViewCreated.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    ((TextView) tab.getCustomView().findViewById(R.id.details)).setText(adapter.getPageDetails(i));
                }
            }
        }
    }

    /**
     * Black is the fallback when the palette has no matching swatch; the activity is null-checked
     * because palette generation finishes asynchronously.
     */
    private void applyPalette(Palette palette) {
        collapsingToolbarLayout.setContentScrimColor(palette.getDarkMutedColor(Color.BLACK));

        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            baseActivity.setStatusBarColor(palette.getDarkVibrantColor(Color.BLACK));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.profile_followers:
                LauncherActivity.goToUsers(getActivity(), CloudUsersFragment.UsersFragmentType.FOLLOWERS, cloudUser);
                LippApplication.track(getContext(), R.string.stat_event_profile_followers,
                        new StatPropertiesHelper(getContext())
                                .from(!cloudUser.id.equals(LippUser.load(getContext()).id) ? R.string.stat_param_value_from_profile : R.string.stat_param_value_from_me)
                                .build());
                break;

            case R.id.profile_followings:
                LauncherActivity.goToUsers(getActivity(), CloudUsersFragment.UsersFragmentType.FOLLOWINGS, cloudUser);
                LippApplication.track(getContext(), R.string.stat_event_profile_followings,
                        new StatPropertiesHelper(getContext())
                                .from(!cloudUser.id.equals(LippUser.load(getContext()).id) ? R.string.stat_param_value_from_profile : R.string.stat_param_value_from_me)
                                .build());
                break;

            case R.id.profile_follow:

                // The button stays disabled until followListener reports back, which blocks
                // repeated taps from sending overlapping follow or unfollow requests.
                followButton.setEnabled(false);

                LippUser me = LippUser.load(getContext());
                // The current follow state decides the direction of the toggle: followed users get
                // unfollowed, and the rest get followed.
                if (me.isFollowing(cloudUser)) {
                    ServicesManager.getInstance(getContext()).lippService_CloudUserUnFollow(me, cloudUser, followListener);
                } else {
                    ServicesManager.getInstance(getContext()).lippService_CloudUserFollow(me, cloudUser, followListener);
                }
                LippApplication.track(getContext(), R.string.stat_event_follow,
                        new StatPropertiesHelper(getContext())
                                .from(R.string.stat_param_value_from_profile)
                                .build());
                break;

            case R.id.profile_settings:
                LauncherActivity.goToSettings(getActivity());
                break;

            case R.id.profile_bt_instagram:
                // Without a link the button goes to settings; only the own profile shows the
                // buttons when links are empty.
                if (cloudUser.hasSocialLinks() && !TextUtils.isEmpty(cloudUser.socialLinks.INSTAGRAM)) {
                    LauncherActivity.goToInstagramUser(getActivity(), cloudUser.socialLinks.INSTAGRAM);
                } else {
                    LauncherActivity.goToSettings(getActivity());
                }
                break;

            case R.id.profile_bt_snapchat:
                if (cloudUser.hasSocialLinks() && !TextUtils.isEmpty(cloudUser.socialLinks.SNAPCHAT)) {
                    LauncherActivity.goToSnapchatUser(getActivity(), cloudUser.socialLinks.SNAPCHAT);
                } else {
                    LauncherActivity.goToSettings(getActivity());
                }
                break;
        }
    }

    /**
     * Receives follow and unfollow results: it re-enables the button, re-renders on success and
     * hands errors to the shared service error handler. The response itself is not read here.
     */
    private LippService.CloudUserListener followListener = new LippService.CloudUserListener() {
        @Override
        public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception exception) {
            // The request can finish after the fragment has left its activity, so no view or
            // context is touched in that case.
            if (!isDetached() && getActivity() != null) {
                followButton.setEnabled(true);
                if (exception == null) {
                    refreshView();
                } else {
                    ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), exception);
                }
            }
        }
    };

    @Override
    public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception exception) {
        // Cleared before the detach check so that a later onViewCreated or onHiddenChanged can
        // start a new fetch even if this result was discarded.
        cloudUserCall = null;
        if (!isDetached() && getActivity() != null) {
            if (exception == null) {
                cloudUser = response.result;
                refreshView();
            } else {
                ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the TV, lipps and preview requests, a result flagged as a deleted lipp refreshes the
        // ProfileLippsHolder tagged on the pager's first child view.
        switch (requestCode) {
            case LauncherActivity.REQUEST_TV:
            case LauncherActivity.REQUEST_MY_LIPPS:
            case LauncherActivity.REQUEST_PREVIEW:
            case LauncherActivity.REQUEST_PROFILE_LIPPS:
                if (data != null) {
                    if (data.getBooleanExtra(TVActivity.RESULT_EXTRA_CLOUDLIPP_DELETED, false)) {
                        ((ProfileLippsHolder) viewPager.getChildAt(0).getTag()).triggerRefresh();
                    }
                }
                break;
        }
    }

    /**
     * Two fixed pages. Each page is a recycled-list layout whose tag holds the ProfileLippsHolder
     * built for that position, and onActivityResult reads that tag.
     */
    private class ProfileTabsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.profile_tab_my_lipp);
                    break;

                case 1:
                    title = getString(R.string.profile_tab_likes);
                    break;
            }
            return title;
        }

        /**
         * Gives the count shown under each tab title, built from cloudUser at call time; positions
         * other than 0 and 1 yield null.
         */
        public CharSequence getPageDetails(int position) {
            String details = null;
            switch (position) {
                case 0:
                    details = "" + cloudUser.lippCount;
                    break;

                case 1:
                    details = "" + cloudUser.lippLikedCount;
                    break;
            }
            return details;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_recycled_list, container, false);
            // The holder receives the page position, so page 0 and page 1 can load different
            // content for the same user.
            ProfileLippsHolder profileLippsHolder = new ProfileLippsHolder(layout, cloudUser, position);
            layout.setTag(profileLippsHolder);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
