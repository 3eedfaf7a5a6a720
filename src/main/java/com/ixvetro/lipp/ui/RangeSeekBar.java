/*
 * Both thumbs start at value 0. updateThumbs places them by mapping each value to an x on the
 * track and storing it as that thumb drawable's bounds, and onDraw and touch handling read
 * positions back from those bounds. A press picks a thumb; moves, then the release or cancel,
 * drive that thumb through moveActiveThumb, which clamps it against the other. The listener gets
 * onSeekStart, then onSeek for each move, then onSeekStop. The pressed thumb is drawn white until
 * it is released.
 */
package com.ixvetro.lipp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.utils.LippUtils;

/**
 * A bar with two thumbs whose values go from 0 to the scale's maximum, touch values being
 * rounded to the scale step. A touch moves the nearest thumb, which cannot pass the other one.
 */
public class RangeSeekBar extends View {

    /**
     * Converted to pixels in init; also sets the pill corner radius and the horizontal inset of
     * the track.
     */
    private static final int THUMB_WIDTH = 16; // dp
    private static final int TRACK_HEIGHT = 4; // dp

    /**** FIELDS ****/

    private float scaleStep = 1;
    /**
     * Values run from 0 to this maximum; the default of 100 with step 1 gives whole numbers from 0
     * to 100.
     */
    private float scaleRangeMax = 100;
    private final Thumb[] thumbs = new Thumb[2];
    /**
     * Index of the pressed thumb, or -1 when none is pressed; move and up events are ignored while
     * it is -1.
     */
    private int activeThumb = -1;
    private RangeSeekBarListener listener;

    private int thumbWidth;
    private int trackHeight;
    private Paint trackPaint;
    private Paint rangePaint;
    private int thumbColor;
    private int thumbPressedColor;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        thumbWidth = LippUtils.Device.dip2Px(getContext(), THUMB_WIDTH);
        trackHeight = LippUtils.Device.dip2Px(getContext(), TRACK_HEIGHT);
        thumbColor = ContextCompat.getColor(getContext(), R.color.pink_lipp);
        thumbPressedColor = Color.WHITE;

        trackPaint = new Paint();
        trackPaint.setColor(Color.GRAY);
        rangePaint = new Paint();
        rangePaint.setColor(thumbColor);

        // Thumbs are created after thumbWidth is set, since the Thumb constructor reads it for the
        // corner radius.
        for (int i = 0; i < thumbs.length; i++) {
            thumbs[i] = new Thumb();
        }
    }

    /**** SCALE ****/

    public void setScaleStep(float scaleStep) {
        // Nothing is redrawn here; the new step applies to the next touch.
        this.scaleStep = scaleStep;
    }

    public void setScaleRangeMax(float scaleRangeMax) {
        this.scaleRangeMax = scaleRangeMax;
        // Thumbs keep their values and are repositioned on the new scale.
        updateThumbs();
    }

    public Thumb getThumbAt(int index) {
        return thumbs[index];
    }

    public void setListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }

    private int getTrackLeft() {
        // The track starts half a thumb in, so a thumb at value 0 still fits inside the left
        // padding.
        return getPaddingLeft() + thumbWidth / 2;
    }

    private int getTrackWidth() {
        // The floor of 1 keeps xToValue from dividing by zero before layout, or when the view is
        // narrower than a thumb.
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth, 1);
    }

    private float xToValue(float x) {
        // Example: a 400 px view with no padding and 32 px thumbs gives a track from 16 to 384
        // that is 368 px wide. A touch at x = 100 gives 84 * 100 / 368 = 22.8.
        float value = (x - getTrackLeft()) * scaleRangeMax / getTrackWidth();
        if (scaleStep > 0) {
            // A step of 0 or less turns rounding off. With step 5, 22.8 / 5 = 4.57 rounds to 5,
            // which gives 25.
            value = Math.round(value / scaleStep) * scaleStep;
        }
        // Touches past either end of the track clamp to 0 or the maximum.
        return Math.max(0, Math.min(scaleRangeMax, value));
    }

    private void updateThumbs() {
        final int centerY = getHeight() / 2;
        for (int i = 0; i < thumbs.length; i++) {
            // Example: with the 368 px track above, a value of 25 out of 100 puts the centre at 16
            // + 92 = 108. A maximum of 0 pins both thumbs to the track's left end.
            final int centerX = getTrackLeft() + (int) (getTrackWidth() * (scaleRangeMax > 0 ? thumbs[i].value / scaleRangeMax : 0));
            thumbs[i].drawable.setBounds(centerX - thumbWidth / 2, centerY - getHeight() / 2, centerX + thumbWidth / 2, centerY + getHeight() / 2);
            // Recoloured on every update, so clearing activeThumb before calling this restores the
            // normal colour.
            thumbs[i].drawable.setColor(i == activeThumb ? thumbPressedColor : thumbColor);
        }
        invalidate();
    }

    /**** VIEW ****/

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateThumbs();
        // Zero old sizes mean the first layout, so the listener hears each thumb's starting value
        // once. A listener set later never gets onCreate.
        if (oldw == 0 && oldh == 0 && listener != null) {
            for (int i = 0; i < thumbs.length; i++) {
                listener.onCreate(this, i, thumbs[i].value);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float top = (getHeight() - trackHeight) / 2f;
        canvas.drawRect(getTrackLeft(), top, getTrackLeft() + getTrackWidth(), top + trackHeight, trackPaint);
        // The highlighted range runs between the two thumb centres.
        canvas.drawRect(thumbs[0].drawable.getBounds().centerX(), top, thumbs[1].drawable.getBounds().centerX(), top + trackHeight, rangePaint);
        for (Thumb thumb : thumbs) {
            thumb.drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float center0 = thumbs[0].drawable.getBounds().centerX();
                final float center1 = thumbs[1].drawable.getBounds().centerX();
                // Two thumbs at the same place: the side of the touch chooses.
                if (center0 == center1) {
                    // Thumbs at the same place can be pulled apart: a touch to the right picks
                    // thumb 1, which may move right, and any other touch picks thumb 0, which may
                    // move left.
                    activeThumb = x > center1 ? 1 : 0;
                } else {
                    // The nearer thumb wins, and an equal distance goes to thumb 0.
                    activeThumb = Math.abs(x - center0) <= Math.abs(x - center1) ? 0 : 1;
                }
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The thumb jumps to the touch point on the press itself, before onSeekStart
                // reports its value.
                moveActiveThumb(x);
                if (listener != null) {
                    listener.onSeekStart(this, activeThumb, thumbs[activeThumb].value);
                }
                updateThumbs();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (activeThumb >= 0) {
                    moveActiveThumb(event.getX());
                    if (listener != null) {
                        listener.onSeek(this, activeThumb, thumbs[activeThumb].value);
                    }
                    updateThumbs();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeThumb >= 0) {
                    // The index is saved because activeThumb is cleared before the listener is
                    // called.
                    final int index = activeThumb;
                    activeThumb = -1;
                    if (listener != null) {
                        listener.onSeekStop(this, index, thumbs[index].value);
                    }
                    updateThumbs();
                }
                return true;
        }

        return super.onTouchEvent(event);
    }

    private void moveActiveThumb(float x) {
        float value = xToValue(x);
        if (activeThumb == 0) {
            // Clamping against the other thumb lets the thumbs meet but never cross while they are
            // being dragged.
            value = Math.min(value, thumbs[1].value);
        } else {
            value = Math.max(value, thumbs[0].value);
        }
        thumbs[activeThumb].value = value;
    }

    /**** THUMB ****/

    public class Thumb {
        private float value;
        /**
         * Its bounds are the thumb's on-screen position, which touch handling and onDraw read
         * back.
         */
        private final GradientDrawable drawable = new GradientDrawable();

        private Thumb() {
            drawable.setShape(GradientDrawable.RECTANGLE);
            // A corner radius of half the thumb width turns the rectangle into a pill.
            drawable.setCornerRadius(thumbWidth / 2f);
        }

        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            // Only the 0 to maximum range is applied here; the other thumb's value is not checked.
            this.value = Math.max(0, Math.min(scaleRangeMax, value));
            updateThumbs();
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    /**** LISTENER ****/

    public interface RangeSeekBarListener {
        /**
         * Called once per thumb after the first layout, with its starting value.
         */
        void onCreate(RangeSeekBar rangeSeekBar, int index, float value);

        void onSeek(RangeSeekBar rangeSeekBar, int index, float value);

        void onSeekStart(RangeSeekBar rangeSeekBar, int index, float value);

        void onSeekStop(RangeSeekBar rangeSeekBar, int index, float value);
    }
}
