/*
 * Shows one hashtag passed in the intent, with two pages of lipps under Popular and Recent tabs
 * and the passed color on the header, scrim and status bar. The result is preset to
 * RESULT_CANCELED, and the activity finishes at once if either extra is missing. The participate
 * button expands a bottom sheet over a layer view with a circular reveal, and the sheet's collapse
 * callback shrinks and hides that layer. Each option in the sheet adds the hashtag to the app's
 * current lipp, opens search, recording or the video picker, and tracks an event.
 */
package com.ixvetro.lipp.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.CloudHashtagLippsHolder;
import com.ixvetro.lipp.core.model.CloudHashtag;
import com.ixvetro.lipp.utils.LippUtils;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

public class CloudHashtagActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Extra key for the header color; the hashtag itself goes under CloudHashtag's simple class
     * name.
     */
    public static final String ARG_COLOR = "color";
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    private CloudHashtagTabsAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int color;
    private CloudHashtag cloudHashtag;
    /**
     * Like the views around it, this is assigned only when both extras are present; otherwise
     * onCreate finishes first.
     */
    private BottomSheetBehavior bottomSheet;
    private View sheetLayer;

    public static Intent newIntent(Activity activity, CloudHashtag cloudHashtag, int color)
    {
        Intent intent = new Intent(activity, CloudHashtagActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(CloudHashtag.class.getSimpleName(), cloudHashtag);
        bundle.putInt(ARG_COLOR, color);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_hashtag);
        // Callers waiting for a result see a cancel unless another result is set later.
        setResult(Activity.RESULT_CANCELED);

        if (getIntent().getExtras().containsKey(CloudHashtag.class.getSimpleName()))
        {
            cloudHashtag = (CloudHashtag) getIntent().getExtras().getSerializable(CloudHashtag.class.getSimpleName());

            if (getIntent().getExtras().containsKey(ARG_COLOR))
            {
                color = getIntent().getExtras().getInt(ARG_COLOR);

                collapsingToolbarLayout = findViewById(R.id.cloud_hashtag_collapsing_toolbar);
                toolbar = findViewById(R.id.cloud_hashtag_toolbar);
                tabLayout = findViewById(R.id.cloud_hashtag_tablayout);
                viewPager = findViewById(R.id.cloud_hashtag_viewpager);

                // A transparent expanded title keeps the toolbar title invisible while the header
                // is open; the cloud_hashtag_label view shows the same text there.
                collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));

                adapter = new CloudHashtagTabsAdapter();
                viewPager.setAdapter(adapter);

                // Linking after setAdapter makes TabLayout create one tab per page, using the
                // adapter's titles; the loop below then restyles those tabs.
                tabLayout.setupWithViewPager(viewPager);

                bottomSheet = BottomSheetBehavior.from(findViewById(R.id.cloud_hashtag_participate_sheet));
                // A peek height of 0 hides the collapsed sheet completely, so it shows only after
                // the participate button expands it.
                bottomSheet.setPeekHeight(0);
                sheetLayer = findViewById(R.id.cloud_hashtag_participate_layer);
                sheetLayer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                });
                bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
                {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet,
                                               int newState)
                    {
                        // Only the collapsed state is handled. On Lollipop and later, the layer
                        // shrinks from the full radius to 0 around the participate button and is
                        // set to GONE when the animation ends. Older versions hide it at once. A
                        // cancelled animation leaves the layer visible.
                        if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                View targetView = findViewById(R.id.cloud_hashtag_bt_participate);
                                // get the center for the clipping circle
                                int cx = (targetView.getLeft() + targetView.getWidth() / 2);
                                // getLeft and getTop are relative to the button's parent. For
                                // example, left 600, width 100, top 1000 and height 100 give a
                                // center of (650, 1050). The radius is the distance from that
                                // center to (0, 0): hypot(650, 1050) ≈ 1234.9.
                                int cy = (targetView.getTop() + targetView.getHeight() / 2);

                                // get the final radius for the clipping circle
                                float finalRadius = (float) Math.hypot(cx, cy);

                                // create the animator for this view (the end radius is zero)
                                Animator anim = ViewAnimationUtils.createCircularReveal(sheetLayer, cx, cy, finalRadius, 0);

                                // Hiding waits for onAnimationEnd so the layer stays drawn while
                                // it shrinks.
                                anim.addListener(new Animator.AnimatorListener()
                                {
                                    @Override
                                    public void onAnimationStart(Animator animation)
                                    {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation)
                                    {
                                        sheetLayer.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation)
                                    {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation)
                                    {

                                    }
                                });

                                // start the animation
                                anim.start();
                            }
                            else
                            {
                                sheetLayer.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet,
                                        float slideOffset)
                    {

                    }
                });

                // Each tab gets a view inflated from item_profile_tab, with its title from
                // getPageTitle, the details view hidden and the tab's selected state copied in.
                // getTabAt may return null, so null tabs are skipped.
                for (int i = 0; i < tabLayout.getTabCount(); i++)
                {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null)
                    {
                        // Customize the tab content.
                        LinearLayout customTabView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_profile_tab, null);
                        ((TextView) customTabView.findViewById(R.id.title)).setText(adapter.getPageTitle(i));
                        customTabView.findViewById(R.id.details).setVisibility(View.GONE);
                        customTabView.setSelected(tab.isSelected());
                        tab.setCustomView(customTabView);
                    }
                }

                ((TextView) findViewById(R.id.cloud_hashtag_label)).setText("#" + cloudHashtag.label);
                findViewById(R.id.cloud_hashtag_bt_participate).setOnClickListener(this);
                findViewById(R.id.cloud_hashtag_participate_search).setOnClickListener(this);
                findViewById(R.id.cloud_hashtag_participate_record).setOnClickListener(this);
                findViewById(R.id.cloud_hashtag_participate_gallery).setOnClickListener(this);
                // The passed color also becomes the collapsed scrim and is handed to
                // setStatusBarColorWithBase.
                findViewById(R.id.cloud_hashtag_header).setBackgroundColor(color);

                collapsingToolbarLayout.setContentScrimColor(color);
                setStatusBarColorWithBase(color);

                setSupportActionBar(toolbar);
                // Sets the left content inset to 16 dp converted to pixels and the right inset to
                // 0.
                toolbar.setContentInsetsAbsolute(LippUtils.Device.dip2Px(this, 16.0F), 0);
                // Not null here, because setSupportActionBar was just called with the toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                collapsingToolbarLayout.setTitle("#" + cloudHashtag.label);
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cloud_hashtag_bt_participate:
                // The layer is made visible before the reveal starts, so the growing circle is
                // drawn; below Lollipop it simply appears. The reveal grows from 0 using the same
                // center and radius as the collapse animation.
                sheetLayer.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    View targetView = findViewById(R.id.cloud_hashtag_bt_participate);
                    // get the center for the clipping circle
                    int cx = (targetView.getLeft() + targetView.getWidth() / 2);
                    int cy = (targetView.getTop() + targetView.getHeight() / 2);

                    // get the final radius for the clipping circle
                    float finalRadius = (float) Math.hypot(cx, cy);

                    // create the animator for this view (the start radius is zero)
                    Animator anim = ViewAnimationUtils.createCircularReveal(sheetLayer, cx, cy, 0, finalRadius);

                    // start the animation
                    anim.start();
                }
                // Expands on every API level; collapsing later, including by tapping the layer,
                // runs the hide logic in the sheet callback.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.cloud_hashtag_participate_search:
                // Each option first adds the hashtag label to the app-wide current lipp, then
                // navigates, then tracks the participate event with a type naming the option.
                LippApplication.getInstance(this).getCurrentLipp().addHashtag(cloudHashtag.label);
                LauncherActivity.goToSearch(this, null, null);
                LippApplication.track(this, R.string.stat_event_hashtag_participate, new StatPropertiesHelper(this).hashtagName(cloudHashtag.label).type(R.string.stat_param_value_type_search).build());
                break;
            case R.id.cloud_hashtag_participate_record:
                LippApplication.getInstance(this).getCurrentLipp().addHashtag(cloudHashtag.label);
                LauncherActivity.goToRecordVideo(this);
                LippApplication.track(this, R.string.stat_event_hashtag_participate, new StatPropertiesHelper(this).hashtagName(cloudHashtag.label).type(R.string.stat_param_value_type_record).build());
                break;
            case R.id.cloud_hashtag_participate_gallery:
                LippApplication.getInstance(this).getCurrentLipp().addHashtag(cloudHashtag.label);
                LauncherActivity.goToPickVideo(this);
                LippApplication.track(this, R.string.stat_event_hashtag_participate, new StatPropertiesHelper(this).hashtagName(cloudHashtag.label).type(R.string.stat_param_value_type_gallery).build());
                break;
        }
    }

    /**
     * Fixed two-page adapter whose pages are plain views, not fragments. Position 0 is Popular and
     * 1 is Recent, and that position is passed on to CloudHashtagLippsHolder.
     */
    private class CloudHashtagTabsAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view,
                                        Object object)
        {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Any position other than 0 or 1 gets a null title; getCount never produces one.
            String title = null;

            switch (position)
            {
                case 0:
                    title = getString(R.string.popular);
                    break;
                case 1:
                    title = getString(R.string.recent);
                    break;
            }

            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container,
                                      int position)
        {
            // Inflated without attaching and then added by hand. The holder is kept as the
            // layout's tag, so it is referenced for as long as the page view exists.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(CloudHashtagActivity.this).inflate(R.layout.fragment_recycled_list, container, false);
            CloudHashtagLippsHolder hashtagLippsHolder = new CloudHashtagLippsHolder(layout, cloudHashtag, position);
            layout.setTag(hashtagLippsHolder);
            container.addView(layout);
            // The returned layout serves as the page key, so isViewFromObject compares by identity
            // and destroyItem casts it back to a View.
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container,
                                int position,
                                Object object)
        {
            container.removeView((View) object);
        }
    }

}
