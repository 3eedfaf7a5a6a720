/*
 * Tag view that uses reflection to force the library's private mWidth field to Integer.MAX_VALUE
 * before each tag is added. If the field lookup or write fails, the stack trace is printed, the
 * field is left as it was, and the tag is still added.
 */
package com.ixvetro.lipp.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;

import java.lang.reflect.Field;

public class HorizontalTagView extends TagView {

    public HorizontalTagView(Context ctx) {
        super(ctx);
    }

    public HorizontalTagView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public HorizontalTagView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
    }

    @Override
    public void addTag(Tag tag) {
        try {
            Field mWidthField = TagView.class.getDeclaredField("mWidth");
            mWidthField.setAccessible(true);
            mWidthField.setInt(this, Integer.MAX_VALUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.addTag(tag);
    }

}
