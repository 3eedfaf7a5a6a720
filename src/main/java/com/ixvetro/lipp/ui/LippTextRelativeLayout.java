/*
 * Relative layout that scales the margins and text sizes of two AutoResizeTextView children to its
 * measured width. The constructor reads the children's ids from the topText and bottomText XML
 * attributes, and onFinishInflate looks the children up once. After that, every onMeasure
 * recomputes margins and sizes against a reference width of 360.
 */
package com.ixvetro.lipp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixvetro.lipp.R;
import com.lb.auto_fit_textview.AutoResizeTextView;

public class LippTextRelativeLayout extends RelativeLayout {

    private static final int BASE_VIDEO_SIZE = 360;

    private static final int BOTTOM_TEXT_SIZE_MIN = 10;
    private static final int BOTTOM_TEXT_SIZE_MAX = 32;

    private static final int BOTTOM_TEXT_WIDTH_PERCENT = 60;

    private static final int TOP_TEXT_SIZE_MIN = 16;
    private static final int TOP_TEXT_SIZE_MAX = 32;

    private static final int TOP_TEXT_WIDTH_PERCENT = 95;

    /**
     * Only onFinishInflate sets this, so an instance created in code and never inflated skips all
     * scaling.
     */
    private boolean initialized = false;

    private int topTextId, bottomTextId;

    private AutoResizeTextView topTextView;
    private AutoResizeTextView bottomTextView;

    public LippTextRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Without attributes both ids stay 0, and the later null checks cover children that are
        // not found.
        if (null != attrs) {
            TypedArray arr =
                    context.getTheme().obtainStyledAttributes
                            (attrs, R.styleable.LippTextRelativeLayout, 0, 0);
            topTextId = arr.getResourceId(R.styleable.LippTextRelativeLayout_topText, 0);
            bottomTextId = arr.getResourceId(R.styleable.LippTextRelativeLayout_bottomText, 0);
            arr.recycle();
        }

    }

    public LippTextRelativeLayout(Context context) {
        this(context, null);
    }

    public LippTextRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {

        topTextView = findViewById(topTextId);
        bottomTextView = findViewById(bottomTextId);
        initialized = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.initialized) computeMeasurements();
    }

    private void computeMeasurements() {
        // Example at width 720: marginTopBottom is 720*5/100/2 = 18 and marginLeftRight is
        // 720*40/100/2 = 144. At 360 they are 9 and 72.
        int videoSize = getMeasuredWidth();

        int marginTopBottom =  (int) (videoSize * (100.0f - TOP_TEXT_WIDTH_PERCENT) / 100.0f / 2.0f);
        int marginLeftRight =  (int) (videoSize * (100.0f - BOTTOM_TEXT_WIDTH_PERCENT) / 100.0f / 2.0f);

        if (null != topTextView) {
            // The layout params are changed in place after super.onMeasure has already measured
            // the children, so the new margins apply from the next measure pass.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topTextView.getLayoutParams();
            params.topMargin = marginTopBottom;
            params.leftMargin = marginTopBottom;
            params.rightMargin = marginTopBottom;

            // Sizes scale linearly with width. At 720 the top text runs from 64 down to 32 and the
            // bottom text from 64 down to 20. Floor drops fractions, so 32*500/360 = 44.4 becomes
            // 44.
            double vMaxTextSizePx = TOP_TEXT_SIZE_MAX * videoSize / (double)BASE_VIDEO_SIZE;
            double vMinTextSizePx = TOP_TEXT_SIZE_MIN * videoSize / (double)BASE_VIDEO_SIZE;

            topTextView.setTextSize((float)Math.floor(vMaxTextSizePx));
            topTextView.setMinTextSize((float)Math.floor(vMinTextSizePx));
        }

        if (null != bottomTextView) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomTextView.getLayoutParams();
            params.bottomMargin = marginTopBottom;
            params.leftMargin = marginLeftRight;
            params.rightMargin = marginLeftRight;

            double vMaxTextSizePx = BOTTOM_TEXT_SIZE_MAX * videoSize / (double)BASE_VIDEO_SIZE;
            double vMinTextSizePx = BOTTOM_TEXT_SIZE_MIN * videoSize / (double)BASE_VIDEO_SIZE;

            bottomTextView.setTextSize((float)Math.floor(vMaxTextSizePx));
            bottomTextView.setMinTextSize((float)Math.floor(vMinTextSizePx));
        }

    }

}
