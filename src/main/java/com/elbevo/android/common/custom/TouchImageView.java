package com.elbevo.android.common.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for full-screen photos: the image is fitted and centred, can be zoomed with two
 * fingers up to MAX_ZOOM times the fitted size and, while zoomed, dragged with one finger. It
 * never scrolls past the image's edges, and a side smaller than the view stays centred.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix mMatrix;
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private final PointF mLast = new PointF();
    /**
     * The zoom relative to the fitted size, from 1 to MAX_ZOOM.
     */
    private float mZoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    /**
     * setImageBitmap also arrives here.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view, centres it and resets the zoom. It does nothing before
     * the view is laid out or while there is no image with a size.
     */
    private void fitImage() {
        // ImageView's constructor can set an image before init has run.
        if (mMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((viewWidth - imageWidth * scale) / 2, (viewHeight - imageHeight * scale) / 2);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue the drag from a finger that stays down, so the image does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(remaining), event.getY(remaining));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - mLast.x;
                    float dy = event.getY() - mLast.y;
                    mMatrix.postTranslate(dx, dy);
                    keepInBounds();
                    setImageMatrix(mMatrix);
                }
                mLast.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    /**
     * Moves the image back so no gap shows at an edge; a side not wider than the view is centred.
     */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float dx = boundsCorrection(mValues[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * scale);
        float dy = boundsCorrection(mValues[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * scale);
        mMatrix.postTranslate(dx, dy);
    }

    private static float boundsCorrection(float translation, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2 - translation;
        }
        float min = viewSize - imageSize;
        if (translation < min) {
            return min - translation;
        }
        if (translation > 0) {
            return -translation;
        }
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
            float factor = zoom / mZoom;
            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInBounds();
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
