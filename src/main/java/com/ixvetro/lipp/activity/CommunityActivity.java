/*
 * The community ranking: the local one and the world one, each a CommunityFragment, under tabs.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CommunityFragment;

/**
 * Each tab's CommunityFragment is picked by its slot in LOCATIONS, and the tab title by the bare
 * position.
 */
public class CommunityActivity extends BaseAppbarActivity {

    /**
     * Pager order: position 0 is LOCAL and 1 is WORLD. getItem and getCount read this array, but
     * getPageTitle hard-codes the same order, so reordering or adding a location here also needs
     * that title choice changed.
     */
    private static final CommunityFragment.CommunityLocation[] LOCATIONS = {
            CommunityFragment.CommunityLocation.LOCAL, CommunityFragment.CommunityLocation.WORLD};

    public static Intent newIntent(Context context) {
        return new Intent(context, CommunityActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.community_title);
        setUseTabLayout(true);

        ViewPager viewPager = findViewById(R.id.tabs_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when the fragment manager holds no page
                // for that position yet, so each CommunityFragment is built once from its
                // LOCATIONS entry and later reused or restored.
                return CommunityFragment.newInstance(LOCATIONS[position]);
            }

            @Override
            public int getCount() {
                return LOCATIONS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are chosen by position, not from LOCATIONS: 0 gets the local label and
                // any other position gets the world label.
                return getString(position == 0 ? R.string.community_local : R.string.community_world);
            }
        });
        // Runs after setAdapter, so the tab layout builds its tabs from the adapter's count and
        // titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish() so that closing plays these two animations instead of the
        // default transition.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_down_out);
    }
}
