/*
 * Displays one category. newIntent packs the category and a base color into extras; onCreate reads
 * them back, titles the screen, colors the toolbar and places a CloudCategoryFragment in the
 * fragment container. The toolbar is tagged with a transition name for shared-element animation.
 */
package com.ixvetro.lipp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudCategoryFragment;
import com.ixvetro.lipp.core.model.CloudCategory;

/**
 * Activity for a particular category.
 */

public class CategoryActivity extends BaseAppbarActivity {
  private static final String EXTRA_COLOR = "color";
  /**
   * The extra key is the category class's simple name.
   */
  private static final String EXTRA_CLOUD_LIPP_CATEGORY = CloudCategory.class.getSimpleName();
  private CloudCategoryFragment cloudCategoryFragment;

  public static final String TRANSITION_TOOLBAR = "transition:toolbar";

  public static Intent newIntent(Context context, CloudCategory cloudCategory, @ColorInt int baseColor) {
    Intent i = new Intent(context, CategoryActivity.class);
    i.putExtra(EXTRA_CLOUD_LIPP_CATEGORY, cloudCategory);
    i.putExtra(EXTRA_COLOR, baseColor);
    return i;
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);

    Bundle extras = getIntent().getExtras();
    // Both extras are read without checks, so the activity must be started through newIntent.
    CloudCategory cloudCategory = (CloudCategory) extras.get(EXTRA_CLOUD_LIPP_CATEGORY);
    // set the activity title as the category name
    setTitle(cloudCategory.getTitle());

    // set a back button in the action bar
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Stored as an int extra and unboxed from Integer here; the same color is also handed to the
    // fragment.
    final int color = (Integer) extras.get(EXTRA_COLOR);
    toolbar.setBackgroundColor(color);

    cloudCategoryFragment = CloudCategoryFragment.newInstance(cloudCategory, color);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    ft.replace(R.id.fragment_container, cloudCategoryFragment, CloudCategoryFragment.class.getSimpleName());
    ft.commit();

    // A calling screen must use this same name for the toolbar to take part in the shared-element
    // transition.
    ViewCompat.setTransitionName(toolbar, TRANSITION_TOOLBAR);
  }

}
