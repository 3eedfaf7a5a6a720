/*
 * Builds a square ARGB bitmap whose side is the source's shorter side. It paints a circle there
 * with a shader of the source, shifted so that the source's centre square fills the circle. A
 * border is stroked inside the circle's edge only when its width is above zero. The source is
 * recycled because a new bitmap is returned. key() includes both border settings, so Picasso
 * caches differently bordered results apart.
 */
package com.ixvetro.lipp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation cropping the centre square of a bitmap into a circle, with an optional
 * border whose width is given in dp.
 */
public class CircleTransform implements Transformation {

    /**
     * Pixels per dp, used to turn the dp border width into a stroke in pixels.
     */
    private final float density;
    private int borderColor;
    /**
     * A width of 0, the default, draws no border.
     */
    private int borderWidth; // dp

    public CircleTransform(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public CircleTransform borderColor(int borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public CircleTransform borderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final int size = Math.min(source.getWidth(), source.getHeight());
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final float radius = size / 2f;

        final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();
        // Example: a 200x100 source gives a size of 100 and a shift of -50 on x and 0 on y, which
        // centres the crop.
        matrix.setTranslate(-(source.getWidth() - size) / 2, -(source.getHeight() - size) / 2);
        shader.setLocalMatrix(matrix);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(radius, radius, radius, paint);

        if (borderWidth > 0) {
            final float stroke = borderWidth * density;
            final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(stroke);
            borderPaint.setColor(borderColor);
            // The radius is shrunk by half the stroke so the whole stroke stays inside the bitmap.
            // For example, 2 dp at density 2 gives a 4 px stroke, and a radius of 50 becomes a 48
            // px circle.
            canvas.drawCircle(radius, radius, radius - stroke / 2f, borderPaint);
        }

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle(" + borderColor + "," + borderWidth + ")";
    }
}
