package com.commit451.elasticdragdismisslayout;

/**
 * Callbacks for the drag events for rendering
 */
public interface ElasticDragDismissListener {

  /**
   * Callback for drag to dismiss event
   */
  void onDragDismissed();

  /**
   * Drag is changing state
   * @param elasticOffsetPixels pixel offset
   * @param rawOffsetPixels pixel offset
   */
  void onDrag(float elasticOffset, float elasticOffsetPixels,
              float rawOffset, float rawOffsetPixels);
}
