package com.cunoraz.tagview;

/**
 * Stand-in for the TagView library's click listener (outside code that can't be had here).
 */
public interface OnTagClickListener {

    /**
     * @param position index of the tag in TagView.getTags()
     */
    void onTagClick(Tag tag, int position);
}
