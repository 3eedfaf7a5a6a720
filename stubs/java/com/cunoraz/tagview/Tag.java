package com.cunoraz.tagview;

import android.graphics.Color;

/**
 * Stand-in for the TagView library's tag (outside code that can't be had here): the text of a tag
 * and how TagView draws it.
 */
public class Tag {

    public String text;
    /** In sp */
    public float tagTextSize = 14;
    public int tagTextColor = Color.WHITE;
    public int layoutBorderColor = Color.WHITE;
    /** In dp, 0 for no border */
    public float layoutBorderSize = 0;
    public int layoutColor = Color.DKGRAY;
    public int layoutColorPress = Color.GRAY;

    public Tag(String text) {
        this.text = text;
    }
}
