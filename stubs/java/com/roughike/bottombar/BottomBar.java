package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.MenuRes;
import android.support.annotation.StyleRes;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the BottomBar library's bar (outside code that can't be had here): a row of tabs,
 * one per item of a menu resource, placed under the view it is attached to. Selecting a tab tells
 * the listener the menu item's id.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {

    /**** FIELDS ****/

    private static final String STATE_CURRENT_POSITION = "BottomBar.currentPosition";
    private static final int INACTIVE_COLOR = 0xFF757575;

    private final ArrayList<TextView> tabs = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    private final ArrayList<Integer> itemIds = new ArrayList<>();
    private OnMenuTabClickListener listener;
    private boolean fixedMode = false;
    private int activeColor = Color.BLACK;
    private int textAppearance = 0;
    private int defaultPosition = 0;
    private int restoredPosition = -1;
    private int currentPosition = -1;

    /**** METHODS ****/

    private BottomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        ViewCompat.setElevation(this, dp(8));
    }

    /**
     * Puts a bar under the view: the view and the bar go into a vertical LinearLayout that takes
     * the view's place in its parent. The saved state gives back the tab selected before.
     */
    public static BottomBar attach(View view, Bundle savedInstanceState) {
        BottomBar bottomBar = new BottomBar(view.getContext());
        if (savedInstanceState != null) {
            bottomBar.restoredPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION, -1);
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);

        LinearLayout column = new LinearLayout(view.getContext());
        column.setOrientation(VERTICAL);
        column.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(column, index, params);
        return bottomBar;
    }

    /**
     * Every tab shows its title, not only the selected one.
     */
    public void useFixedMode() {
        fixedMode = true;
        updateTabs();
    }

    /**
     * This bar never adds an offset for a translucent status bar: nothing to turn off.
     */
    public void noTopOffset() {
    }

    /**
     * This bar never draws under a translucent navigation bar: nothing to turn off.
     */
    public void noNavBarGoodness() {
    }

    public void setActiveTabColor(@ColorInt int color) {
        activeColor = color;
        updateTabs();
    }

    public void setTextAppearance(@StyleRes int resId) {
        textAppearance = resId;
        for (TextView tab : tabs) {
            TextViewCompat.setTextAppearance(tab, resId);
        }
        updateTabs();
    }

    /**
     * The tab selected when the items are set, unless a saved state gives one.
     */
    public void setDefaultTabPosition(int position) {
        defaultPosition = position;
    }

    /**
     * Makes one tab per item of the menu and selects the saved or default tab, which the listener
     * is told.
     */
    public void setItemsFromMenu(@MenuRes int menuRes, OnMenuTabClickListener listener) {
        this.listener = listener;
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);

        removeAllViews();
        tabs.clear();
        titles.clear();
        itemIds.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            TextView tab = new TextView(getContext());
            if (textAppearance != 0) {
                TextViewCompat.setTextAppearance(tab, textAppearance);
            }
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(56));
            tab.setPadding(dp(4), dp(6), dp(4), dp(6));
            tab.setCompoundDrawablePadding(dp(2));
            tab.setSingleLine(true);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
            }
            tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            tab.setOnClickListener(this);
            addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tabs.add(tab);
            titles.add(item.getTitle());
            itemIds.add(item.getItemId());
        }

        currentPosition = -1;
        int position = restoredPosition >= 0 ? restoredPosition : defaultPosition;
        if (!tabs.isEmpty()) {
            selectTabAtPosition(Math.max(0, Math.min(position, tabs.size() - 1)), false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_POSITION, currentPosition);
    }

    /**
     * Selects the tab and tells the listener: onMenuTabReSelected when it is the current tab,
     * else onMenuTabSelected. This bar has no animations to run.
     */
    public void selectTabAtPosition(int position, boolean animate) {
        boolean reselected = position == currentPosition;
        currentPosition = position;
        updateTabs();
        if (listener != null) {
            if (reselected) {
                listener.onMenuTabReSelected(itemIds.get(position));
            } else {
                listener.onMenuTabSelected(itemIds.get(position));
            }
        }
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    @Override
    public void onClick(View v) {
        selectTabAtPosition(tabs.indexOf(v), true);
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            boolean active = i == currentPosition;
            int color = active ? activeColor : INACTIVE_COLOR;
            tab.setSelected(active);
            tab.setTextColor(color);
            tab.setText(fixedMode || active ? titles.get(i) : null);
            Drawable icon = tab.getCompoundDrawables()[1];
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
