package com.cunoraz.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TagView library's view (outside code that can't be had here): shows its tags
 * as rounded labels, left to right, wrapping to a new row at mWidth (or at its own width while
 * mWidth is 0), and tells the listener which tag was clicked.
 */
public class TagView extends ViewGroup {

    /**** FIELDS ****/

    private final List<Tag> mTags = new ArrayList<>();
    private OnTagClickListener mClickListener;
    /** Width at which rows wrap, 0 for the view's own width */
    private int mWidth = 0;
    private final int mSpacing;

    /**** METHODS ****/

    public TagView(Context ctx) {
        this(ctx, null);
    }

    public TagView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public TagView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        mSpacing = dp(5);
    }

    /**
     * Adds the tag and redraws every tag of getTags().
     */
    public void addTag(Tag tag) {
        mTags.add(tag);
        drawTags();
    }

    /**
     * The tags themselves: a change shows at the next addTag.
     */
    public List<Tag> getTags() {
        return mTags;
    }

    public void setOnTagClickListener(OnTagClickListener clickListener) {
        mClickListener = clickListener;
    }

    private void drawTags() {
        removeAllViews();
        for (int i = 0; i < mTags.size(); i++) {
            final Tag tag = mTags.get(i);
            final int position = i;
            TextView tagView = new TextView(getContext());
            tagView.setText(tag.text);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
            tagView.setTextColor(tag.tagTextColor);
            tagView.setSingleLine(true);
            tagView.setPadding(dp(8), dp(3), dp(8), dp(3));
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, shape(tag, tag.layoutColorPress));
            background.addState(new int[]{}, shape(tag, tag.layoutColor));
            tagView.setBackground(background);
            // Each label takes only a plain click here; the library's TagView also offers
            // long-click and delete listeners, which this stub leaves out.
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onTagClick(tag, position);
                    }
                }
            });
            addView(tagView);
        }
    }

    private GradientDrawable shape(Tag tag, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(4));
        if (tag.layoutBorderSize > 0) {
            shape.setStroke(dp(tag.layoutBorderSize), tag.layoutBorderColor);
        }
        return shape;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int wrapWidth = mWidth > 0 ? mWidth : (widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize);
        wrapWidth -= getPaddingLeft() + getPaddingRight();

        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > wrapWidth) {
                height += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            x += mSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int wrapWidth = (mWidth > 0 ? mWidth : r - l) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > wrapWidth) {
                y += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + mSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
