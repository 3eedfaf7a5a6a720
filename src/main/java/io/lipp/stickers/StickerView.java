/*
 * Draws bitmap stickers over the view and lets touches select, drag, pinch-scale and delete them.
 * Each Sticker keeps its centre and width as fractions of the view's size. getStickerRect turns
 * these into pixels, with the height following the bitmap's aspect ratio, and both onDraw and the
 * hit tests use it. onTouchEvent keeps state for the length of a gesture: the handled sticker, the
 * exclusive dragging and scaling flags, the last touch point, and the finger spacing and width
 * captured when a pinch starts. List order is draw order, so the last sticker is on top, is hit
 * first, and a touched sticker is moved to the end.
 */
package io.lipp.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws stickers (bitmaps) over its area. A touch on a sticker makes it the handled one (framed,
 * with a delete corner) and drags it; a second finger scales it; a tap on the delete corner
 * removes it and tells the listener its id. Positions and sizes are kept as fractions of the
 * view's width and height, so drawing the view at any size keeps the layout.
 */
public class StickerView extends View {

    /**
     * On a 1080 px wide view a new sticker is 360 px wide.
     */
    private static final float DEFAULT_WIDTH = 1f / 3f; // of the view's width
    /**
     * Floor for a pinch, as a fraction of the view's width: 5% of 1080 px is 54 px.
     */
    private static final float MIN_WIDTH = 0.05f;
    /**
     * Turned into pixels in the constructor; at density 3 the delete circle has a 36 px radius.
     */
    private static final int DELETE_RADIUS = 12; // dp

    /**** FIELDS ****/

    private final ArrayList<Sticker> stickers = new ArrayList<>();
    /**
     * Null when nothing is selected; only this sticker gets the frame and delete corner, and only
     * its corner reacts to a touch.
     */
    private Sticker handlingSticker;
    private StickerViewListener stickerListener;

    /**
     * At most one of dragging and scaling is true; a second finger switches from dragging to
     * scaling.
     */
    private boolean dragging;
    private boolean scaling;
    /**
     * Pixel position of the previous touch, so each move adds only the distance since the last
     * event.
     */
    private float lastX, lastY;
    /**
     * Captured when the second finger goes down; the pinch scales against these rather than
     * against the last move, so small errors do not add up.
     */
    private float startSpacing, startWidth;

    private float deleteRadius;
    private Paint bitmapPaint;
    private Paint framePaint;
    private Paint deletePaint;
    private Paint crossPaint;
    /**
     * Shared scratch rectangle filled by every getStickerRect call; its contents hold only until
     * the next call.
     */
    private final RectF rect = new RectF();

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final float density = getResources().getDisplayMetrics().density;
        deleteRadius = DELETE_RADIUS * density;

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(density);
        framePaint.setColor(Color.WHITE);
        deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        deletePaint.setColor(Color.RED);
        crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStrokeWidth(2 * density);
    }

    public void setStickerListener(StickerViewListener stickerListener) {
        this.stickerListener = stickerListener;
    }

    /**
     * Adds a sticker in the centre and makes it the handled one.
     */
    public void addSticker(Bitmap bitmap, int id) {
        final Sticker sticker = new Sticker(bitmap, id);
        stickers.add(sticker);
        handlingSticker = sticker;
        invalidate();
    }

    /**
     * Drops the frame and delete corner, e.g. before the view is drawn for export.
     */
    public void clearHandlingSticker() {
        handlingSticker = null;
        invalidate();
    }

    /**** DRAWING ****/

    private void getStickerRect(Sticker sticker, RectF out) {
        // Example: width 1/3 on a 900x1600 view gives 300 px, a 400x200 bitmap gets 150 px of
        // height, and centre (0.5, 0.5) gives the rectangle 300,725 to 600,875.
        final float width = sticker.width * getWidth();
        final float height = width * sticker.bitmap.getHeight() / sticker.bitmap.getWidth();
        final float centerX = sticker.centerX * getWidth();
        final float centerY = sticker.centerY * getHeight();
        out.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Sticker sticker : stickers) {
            getStickerRect(sticker, rect);
            // A null source rectangle draws the whole bitmap scaled into rect.
            canvas.drawBitmap(sticker.bitmap, null, rect, bitmapPaint);
        }

        // Drawn after all stickers, so the frame and delete corner stay visible above any
        // overlapping sticker.
        if (handlingSticker != null) {
            getStickerRect(handlingSticker, rect);
            canvas.drawRect(rect, framePaint);
            // The delete circle is centred on the top-left corner, so half of it lies outside the
            // sticker.
            canvas.drawCircle(rect.left, rect.top, deleteRadius, deletePaint);
            final float arm = deleteRadius / 2;
            canvas.drawLine(rect.left - arm, rect.top - arm, rect.left + arm, rect.top + arm, crossPaint);
            canvas.drawLine(rect.left - arm, rect.top + arm, rect.left + arm, rect.top - arm, crossPaint);
        }
    }

    /**** TOUCH ****/

    private Sticker findStickerAt(float x, float y) {
        // Searched from the end because the last sticker is drawn on top.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            getStickerRect(stickers.get(i), rect);
            if (rect.contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    /**
     * Needs at least two pointers; callers check the pointer count first.
     */
    private static float spacing(MotionEvent event) {
        final float dx = event.getX(0) - event.getX(1);
        final float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The delete check comes before the hit test, so a tap on the part of the circle
                // outside the sticker still deletes. Squared distances avoid a square root: with a
                // 36 px radius, a touch 20 px right and 20 px below the corner gives 800 <= 1296
                // and deletes.
                if (handlingSticker != null) {
                    getStickerRect(handlingSticker, rect);
                    final float dx = x - rect.left;
                    final float dy = y - rect.top;
                    if (dx * dx + dy * dy <= deleteRadius * deleteRadius) {
                        final Sticker deleted = handlingSticker;
                        stickers.remove(deleted);
                        handlingSticker = null;
                        invalidate();
                        if (stickerListener != null) {
                            // The listener is told only after the sticker is gone from the list
                            // and the selection is cleared.
                            stickerListener.onStickerDeleted(deleted.id);
                        }
                        return true;
                    }
                }

                // A touch on empty space also clears the selection.
                handlingSticker = findStickerAt(x, y);
                invalidate();
                if (handlingSticker == null) {
                    // Nothing here: the touch goes to the views below.
                    return false;
                }
                // Brought to the front.
                stickers.remove(handlingSticker);
                // Removing and adding again moves the sticker to the end of the list, the top of
                // the drawing order.
                stickers.add(handlingSticker);
                dragging = true;
                lastX = x;
                lastY = y;
                // Stops parent views from taking over the gesture while a sticker is being moved.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly the second finger starts a pinch; a third finger changes nothing.
                if (handlingSticker != null && event.getPointerCount() == 2) {
                    scaling = true;
                    dragging = false;
                    startSpacing = spacing(event);
                    startWidth = handlingSticker.width;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // The size check prevents division by zero before layout.
                if (handlingSticker != null && getWidth() > 0 && getHeight() > 0) {
                    if (scaling && event.getPointerCount() >= 2 && startSpacing > 0) {
                        // Example: width 0.3 with fingers 200 px apart at the start; at 300 px the
                        // width becomes 0.45, and at 20 px it would be 0.03, so it is clamped to
                        // 0.05.
                        handlingSticker.width = Math.max(MIN_WIDTH, startWidth * spacing(event) / startSpacing);
                    } else if (dragging) {
                        // Pixel deltas become fractions of the view's size; the centre is not
                        // clamped to the view.
                        handlingSticker.centerX += (x - lastX) / getWidth();
                        handlingSticker.centerY += (y - lastY) / getHeight();
                        lastX = x;
                        lastY = y;
                    }
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // dragging is not restored, so the finger left after a pinch does not move the
                // sticker until a new touch starts.
                scaling = false;
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the gesture flags are cleared; the selection stays, so the frame remains
                // visible.
                dragging = false;
                scaling = false;
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**** STICKER ****/

    private static class Sticker {
        final Bitmap bitmap;
        final int id;
        /**
         * A new sticker starts centred at the default width.
         */
        float centerX = 0.5f, centerY = 0.5f;
        float width = DEFAULT_WIDTH;

        Sticker(Bitmap bitmap, int id) {
            this.bitmap = bitmap;
            this.id = id;
        }
    }

    /**** LISTENER ****/

    public interface StickerViewListener {
        /**
         * Called with the id given to addSticker for the sticker the user deleted.
         */
        void onStickerDeleted(int id);
    }
}
