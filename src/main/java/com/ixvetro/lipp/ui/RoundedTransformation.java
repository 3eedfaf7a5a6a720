/*
 * Draws the source through a clamped BitmapShader into a new bitmap of the same size, filling only
 * a rounded rectangle; the margin strip around it stays transparent. The source is recycled after
 * drawing. The key holds the radius and the margin, so differently shaped results are cached
 * apart.
 */
package com.ixvetro.lipp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation rounding a bitmap's corners with the given radius (px), the picture
 * inset by margin (px) on each side.
 */
public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;

    public RoundedTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 100x80 source with margin 4 fills the rectangle from 4,4 to 96,76, with both
        // corner radii set to radius.
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "rounded(" + radius + "," + margin + ")";
    }
}
