package com.elbevo.android.common.custom;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

/**
 * Builds a Picasso Transformation that clips a bitmap to a rounded rectangle (or an oval) and
 * draws a border along its edge. Sizes given in dp use the system display metrics.
 */
public class RoundedTransformationBuilder {

    private final DisplayMetrics mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
    private float mCornerRadius = 0;
    private float mBorderWidth = 0;
    private int mBorderColor = Color.BLACK;
    private boolean mOval = false;

    /**
     * The border colour, e.g. Color.WHITE.
     */
    public RoundedTransformationBuilder borderColor(int color) {
        mBorderColor = color;
        return this;
    }

    /**
     * The border width in pixels.
     */
    public RoundedTransformationBuilder borderWidth(float width) {
        mBorderWidth = width;
        return this;
    }

    public RoundedTransformationBuilder borderWidthDp(float width) {
        mBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, mDisplayMetrics);
        return this;
    }

    /**
     * The corner radius in dp. Half the side of a square image gives a circle.
     */
    public RoundedTransformationBuilder cornerRadiusDp(float radius) {
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, mDisplayMetrics);
        return this;
    }

    /**
     * True clips to the oval filling the bitmap, and the corner radius is not used.
     */
    public RoundedTransformationBuilder oval(boolean oval) {
        mOval = oval;
        return this;
    }

    public Transformation build() {
        final float cornerRadius = mCornerRadius;
        final float borderWidth = mBorderWidth;
        final int borderColor = mBorderColor;
        final boolean oval = mOval;

        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int width = source.getWidth();
                int height = source.getHeight();
                Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                imagePaint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                RectF bounds = new RectF(0, 0, width, height);
                if (oval) {
                    canvas.drawOval(bounds, imagePaint);
                } else {
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, imagePaint);
                }

                if (borderWidth > 0) {
                    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setColor(borderColor);
                    borderPaint.setStrokeWidth(borderWidth);
                    // The stroke is centred on its path, so the path is inset by half the width
                    // to keep the whole border inside the bitmap.
                    float inset = borderWidth / 2;
                    RectF borderBounds = new RectF(inset, inset, width - inset, height - inset);
                    if (oval) {
                        canvas.drawOval(borderBounds, borderPaint);
                    } else {
                        float radius = Math.max(0, cornerRadius - inset);
                        canvas.drawRoundRect(borderBounds, radius, radius, borderPaint);
                    }
                }

                source.recycle();
                return output;
            }

            @Override
            public String key() {
                return "rounded(r=" + cornerRadius + ", b=" + borderWidth + ", c=" + borderColor + ", o=" + oval + ")";
            }
        };
    }
}
