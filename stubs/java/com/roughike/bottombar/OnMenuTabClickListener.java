package com.roughike.bottombar;

import android.support.annotation.IdRes;

/**
 * Stand-in for the BottomBar library's tab listener (outside code that can't be had here).
 */
public interface OnMenuTabClickListener {

    /**
     * A tab other than the current one was selected.
     */
    void onMenuTabSelected(@IdRes int menuItemId);

    /**
     * The current tab was selected again.
     */
    void onMenuTabReSelected(@IdRes int menuItemId);
}
