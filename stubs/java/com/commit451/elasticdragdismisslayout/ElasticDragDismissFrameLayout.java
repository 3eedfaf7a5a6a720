package com.commit451.elasticdragdismisslayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the elastic drag dismiss library's ElasticDragDismissFrameLayout (outside code that
 * can't be had here): dragging it down moves it with an elastic resistance and tells the listeners
 * (onDrag); letting go past the dismiss distance calls onDragDismissed, before it springs back.
 * Attrs: dragDismissDistance (dimension), dragDismissFraction (of the height, used when set),
 * dragDismissScale (scale at the distance) and dragElasticity.
 */
public class ElasticDragDismissFrameLayout extends FrameLayout {

  private float dragDismissDistance;
  private float dragDismissFraction;
  private float dragDismissScale;
  private float dragElasticity;
  private final int touchSlop;
  private final List<ElasticDragDismissListener> listeners = new ArrayList<>();

  private boolean dragging = false;
  private float downX;
  private float downY;
  private float rawOffsetPixels = 0;

  public ElasticDragDismissFrameLayout(Context context) {
    this(context, null);
  }

  public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ElasticDragDismissFrameLayout, defStyleAttr, 0);
    dragDismissDistance = a.getDimension(R.styleable.ElasticDragDismissFrameLayout_dragDismissDistance,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
    dragDismissFraction = a.getFloat(R.styleable.ElasticDragDismissFrameLayout_dragDismissFraction, -1f);
    dragDismissScale = a.getFloat(R.styleable.ElasticDragDismissFrameLayout_dragDismissScale, 1f);
    dragElasticity = a.getFloat(R.styleable.ElasticDragDismissFrameLayout_dragElasticity, 0.8f);
    a.recycle();
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void addListener(ElasticDragDismissListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ElasticDragDismissListener listener) {
    listeners.remove(listener);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (dragDismissFraction > 0f) {
      dragDismissDistance = h * dragDismissFraction;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return handleTouch(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    handleTouch(ev);
    return true;
  }

  /**
   * Returns true while the touch is a downward drag of this layout. Raw coordinates are used as
   * the layout itself moves.
   */
  private boolean handleTouch(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = ev.getRawX();
        downY = ev.getRawY();
        dragging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        float dy = ev.getRawY() - downY;
        if (!dragging && dy > touchSlop && dy > Math.abs(ev.getRawX() - downX)) {
          dragging = true;
          downY += touchSlop;
          dy -= touchSlop;
        }
        if (dragging) {
          dragTo(Math.max(0f, dy));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          dragging = false;
          if (rawOffsetPixels >= dragDismissDistance) {
            for (ElasticDragDismissListener listener : new ArrayList<>(listeners)) {
              listener.onDragDismissed();
            }
          }
          dragTo(0f);
          return true;
        }
        break;
    }
    return dragging;
  }

  /**
   * Moves the layout for a drag of rawPixels: the move is damped logarithmically, scaled by the
   * elasticity, and the layout shrinks towards dragDismissScale as the drag nears the distance.
   */
  private void dragTo(float rawPixels) {
    rawOffsetPixels = rawPixels;
    float rawOffset = rawPixels / dragDismissDistance;
    float elasticOffset = (float) Math.log10(1 + rawOffset);
    float elasticOffsetPixels = elasticOffset * dragDismissDistance * dragElasticity;
    setTranslationY(elasticOffsetPixels);
    if (dragDismissScale != 1f) {
      float scale = 1 - (1 - dragDismissScale) * Math.min(1f, rawOffset);
      setPivotY(0);
      setScaleX(scale);
      setScaleY(scale);
    }
    for (ElasticDragDismissListener listener : new ArrayList<>(listeners)) {
      listener.onDrag(elasticOffset, elasticOffsetPixels, rawOffset, rawPixels);
    }
  }
}
