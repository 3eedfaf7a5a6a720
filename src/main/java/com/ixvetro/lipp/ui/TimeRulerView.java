/*
 * Draws a time ruler across its width for a duration given in milliseconds. setDuration stores the
 * duration, picks tick spacing from its length in whole seconds and redraws. onDraw then visits
 * one position per second. It draws tall labelled bars on the big interval and short thin bars on
 * the small interval, with nothing visible elsewhere.
 */
package com.ixvetro.lipp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixvetro.lipp.utils.LippUtils;

public class TimeRulerView extends View {

    private static final int TEXT_SIZE = 30; // px
    private static final int BIG_BAR_HEIGHT = 50; // % of the view
    private static final int SMALL_BAR_HEIGHT = 20; // % of the view
    private static final int BAR_WIDTH = 2; // dp

    /**
     * Both stay 0 until a positive duration arrives. onDraw checks the same condition, so the
     * modulo tests never run with a zero interval.
     */
    private int bigBarInterval, smallBarInterval; // In seconds
    private long duration = 0;

    private Paint whitePaint;

    public TimeRulerView(Context context) {
        this(context, null);
    }

    public TimeRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        whitePaint = new Paint();
        whitePaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        whitePaint.setAlpha(128);
        whitePaint.setTextSize(TEXT_SIZE);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        if (this.duration > 0) initInterval();
        invalidate();
    }

    /**
     * Example: 90000 ms gives 90 s, which is over 60, so big bars fall every 20 s and small ones
     * every 5 s; 6 s gives 5 and 1.
     */
    private void initInterval() {
        int duration = (int) (this.duration / 1000);
        if (duration > 120) {
            bigBarInterval = 30;
            smallBarInterval = 10;
        } else if (duration > 60) {
            bigBarInterval = 20;
            smallBarInterval = 5;
        } else if (duration > 30) {
            bigBarInterval = 10;
            smallBarInterval = 2;
        } else if (duration > 5) {
            bigBarInterval = 5;
            smallBarInterval = 1;
        } else {
            bigBarInterval = 1;
            smallBarInterval = 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (duration > 0) drawRuler(canvas);
    }

    private void drawRuler(Canvas canvas) {
        int second, xStart, barWidth, barHeightPercent;
        String secondInText;
        int duration = (int) (this.duration / 1000);

        for (second = 0; second <= duration; second++) {
            barWidth = BAR_WIDTH;
            barHeightPercent = 0;
            // Position is proportional to the second's time in milliseconds, and the long factor
            // keeps the product from overflowing int. Width 900 and 90000 ms put second 10 at
            // 900*10000/90000 = 100.
            xStart = (int) (canvas.getWidth() * (second * 1000L) / this.duration);
            boolean displayText = false;
            if (isSecondVisible(second)) {
                if (isSecondBig(second)) {
                    barHeightPercent = BIG_BAR_HEIGHT;
                    displayText = true;
                } else {
                    barHeightPercent = SMALL_BAR_HEIGHT;
                    barWidth = 1;
                }
            }

            // For seconds on neither interval the height percent stays 0, so top equals bottom and
            // the rect draws nothing.
            canvas.drawRect(xStart, canvas.getHeight() - (canvas.getHeight() * (barHeightPercent / 100F)), xStart + LippUtils.Device.dip2Px(getContext(), barWidth), canvas.getHeight(), whitePaint);

            if (displayText) {
                secondInText = getSecondInText(second);
                Rect textBounds = new Rect();
                whitePaint.getTextBounds(secondInText, 0, secondInText.length(), textBounds);
                // The label is centred on the bar horizontally. Its baseline sits half a text
                // height below the middle of the space above the bar: at height 100 with a big
                // bar, that space runs from 0 to 50.
                canvas.drawText(secondInText, (xStart + (barWidth / 2)) - (textBounds.width() / 2), ((canvas.getHeight() - (canvas.getHeight() * (barHeightPercent / 100F))) / 2) + (textBounds.height() / 2), whitePaint);
            }
        }
    }

    private boolean isSecondVisible(int second) {
        return second % smallBarInterval == 0;
    }

    private boolean isSecondBig(int second) {
        return second % bigBarInterval == 0;
    }

    private static String getSecondInText(int second) {
        // Seconds under a minute print with an empty minute part: 5 gives ":05", while 75 gives
        // "1:15".
        return (second >= 60 ? second/60 : "") + ":" + String.format("%02d", second%60);
    }

}
