/*
 * Adds a toolbar-based app bar on top of BaseActivity. Each setContentView call finds the toolbar
 * and the optional tab layout in the new layout, installs the toolbar as the support action bar,
 * hides the tabs and turns toolbar scrolling off. Subclasses may use toolbar and actionBar only
 * after calling setContentView. The created menu is kept for lookups, and shortly after creation
 * the overflow button is given a fixed id.
 */
package com.ixvetro.lipp.activity;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixvetro.lipp.R;

/**
 * Base activity for appbar layout.
 */
public class BaseAppbarActivity extends BaseActivity {

  protected Toolbar toolbar;
  protected TabLayout tabLayout;
  protected ActionBar actionBar;

  protected Menu actionMenu;

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);

    // Every layout used here must contain the toolbar id, since setToolbarScrolling dereferences
    // toolbar; the tab layout is optional.
    toolbar = findViewById(R.id.lipp_toolbar);
    tabLayout = findViewById(R.id.lipp_tablayout);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();

    setUseTabLayout(false);
    setToolbarScrolling(false);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    actionMenu = menu;
    // Delayed by 150 ms so the toolbar has time to build its ActionMenuView children before they
    // are scanned.
    toolbar.postDelayed(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
          View child = toolbar.getChildAt(i);
          if (child instanceof ActionMenuView) {
            ActionMenuView actionMenuView = (ActionMenuView) child;
            int count = actionMenuView.getChildCount();

            if (count > 0
                && actionMenuView.getChildAt(count - 1) != null) {
              View overflow = actionMenuView.getChildAt(count - 1);
              // The last child of the menu view is taken to be the overflow button. It gets the
              // fixed id only if it has none (View.NO_ID is -1).
              if (overflow.getId() < 0) {
                overflow.setId(R.id.lipp_bt_overflow);
              }
            }

            break;
          }
        }
      }
    }, 150);
    return super.onCreateOptionsMenu(menu);
  }

  protected void setUseTabLayout(boolean use) {
    if (tabLayout != null) {
      tabLayout.setVisibility(use ? View.VISIBLE : View.GONE);
    }
  }

  protected void setToolbarScrolling(boolean scroll) {
    if (toolbar.getParent() instanceof AppBarLayout) {
      AppBarLayout.LayoutParams params
          = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
      // Scroll plus enterAlways hides the toolbar when content scrolls up and brings it back on
      // any downward scroll; 0 pins it in place.
      params.setScrollFlags(scroll
          ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
            | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
          : 0);
    }
  }

  @Nullable
  public MenuItem getActionMenuItem(@IdRes int menuItem) {
    // Returns null until onCreateOptionsMenu has stored the menu, or if the item id is not in it.
    return actionMenu != null ? actionMenu.findItem(menuItem) : null;
  }
}
