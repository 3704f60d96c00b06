/*
 * Draws a bitmap scaled and offset inside a crop rectangle centred in the view, with a rounded
 * border on top. Single-finger scrolls move offsetX and offsetY through GestureListener, and
 * multi-finger events go to ScaleListener, which multiplies scale. When the finger lifts,
 * clampToBounds pulls scale and offsets back into range. Offsets are screen pixels relative to the
 * crop rectangle's top-left corner, and scale maps bitmap pixels to screen pixels;
 * createCroppedBitmap inverts that mapping. The bitmap must be set, normally followed by
 * resetImage, before the view is drawn or touched, because drawing and clamping use it without a
 * null check.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import cn.soltera.app.android.marshmallow_home.R;

public class CropView extends View {
    public Bitmap bitmap;
    /**
     * Pixel sizes used until initAttrs or the setters replace them.
     */
    public int cropWidth = 200;
    public int cropHeight = 300;
    public int borderWidth = 1;
    public int borderColor = 0xFFFFFFFF;
    public int cornerRadius = 3;

    public float scale = 1.0f;
    public float minScale = 1.0f;
    public float maxScale = 5.0f;
    public float offsetX = 0f;
    /**
     * Offset limits are recomputed by clampToBounds from the current scale and crop size.
     */
    public float maxOffsetX = 0f;
    public float minOffsetX = 0f;
    public float offsetY = 0f;
    public float maxOffsetY = 0f;
    public float minOffsetY = 0f;

    public GestureDetectorCompat gestureHelper;
    public ScaleGestureDetector scaleDetector;
    public int[] location = new int[2];
    public Paint paint;

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs, defStyleAttr);
        gestureHelper = new GestureDetectorCompat(getContext(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
        } else {
            if (gestureHelper.onTouchEvent(event)) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                clampToBounds();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * When the scaled image is larger than the crop box, the offset range is crop minus shown up
     * to 0, so the image covers the box. When it is smaller, the range is 0 up to crop minus
     * shown, keeping the image inside. For example, with cropHeight 300 and bitmap height 200,
     * scale 3 limits offsetY to -300 to 0, and scale 1 limits it to 0 to 100.
     */
    public boolean clampToBounds() {
        scale = Math.max(minScale, Math.min(scale, maxScale));
        float actualCropWidth = bitmap.getWidth() * scale;
        float actualCropHeight = bitmap.getHeight() * scale;

        maxOffsetY = 0;
        minOffsetY = cropHeight - actualCropHeight;
        if (cropHeight > actualCropHeight) {
            maxOffsetY = cropHeight - actualCropHeight;
            minOffsetY = 0;
        }

        maxOffsetX = 0;
        minOffsetX = cropWidth - actualCropWidth;
        if (cropWidth > actualCropWidth) {
            maxOffsetX = cropWidth - actualCropWidth;
            minOffsetX = 0;
        }

        offsetY = Math.max(minOffsetY, Math.min(offsetY, maxOffsetY));
        offsetX = Math.max(minOffsetX, Math.min(offsetX, maxOffsetX));
        scale = Math.max(minScale, Math.min(scale, maxScale));

        redraw();
        return true;
    }

    /**
     * Output is cropWidth wide and as tall as the shown image, but no taller than cropHeight. The
     * source rectangle is the offset and size divided by scale: offsetX -150 at scale 1.5 gives
     * srcX 100 and a source width of 200 / 1.5, truncated to 133.
     */
    public Bitmap createCroppedBitmap() {
        float actualCropWidth = cropWidth;
        float actualCropHeight = Math.min(bitmap.getHeight() * scale, cropHeight);
        Rect dst = new Rect(0, 0, (int) actualCropWidth, (int) actualCropHeight);
        Bitmap ret = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Canvas cacheCanvas = new Canvas(ret);
        cacheCanvas.clipRect(dst);
        int srcX = 0 - (int) (offsetX / scale);
        int srcY = 0 - (int) (offsetY / scale);
        Rect src = new Rect(srcX, srcY, srcX + (int) (actualCropWidth / scale), srcY + (int) (actualCropHeight / scale));
        cacheCanvas.drawBitmap(bitmap, src, dst, null);
        return ret;
    }

    public float dpToPx(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses system display density; the added 0.5 makes a later int cast round to the nearest
        // pixel.
        return (dp * metrics.density) + 0.5f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The subtraction and halving are done in int before conversion, so an odd difference
        // loses the half pixel.
        float left = (w - cropWidth) / 2;
        float top = (h - cropHeight) / 2;
        float right = left + cropWidth;
        float bottom = top + cropHeight;

        drawImage(canvas, left, top, right, bottom);
        drawBorder(canvas, left, top, right, bottom);
    }

    /**
     * The canvas is scaled, so the position is divided by scale to land at left + offsetX on
     * screen. For example, left 100, offsetX -50 and scale 2 draw at 25, which becomes 50 on
     * screen.
     */
    public final void drawImage(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, (left + offsetX) / scale, (top + offsetY) / scale, null);
        canvas.restore();
    }

    public final void drawBorder(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, paint);
        canvas.restore();
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them moves the image with the finger.
            offsetX -= distanceX;
            offsetY -= distanceY;
            redraw();
            return true;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            // During the gesture the scale is only held to 0.1 to 5; the tighter minScale applies
            // when clampToBounds runs on release.
            scale = Math.max(0.1f, Math.min(scale, 5.0f));
            redraw();
            return true;
        }
    }

    public final void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CropView, defStyleAttr, 0);
        int count = a.getIndexCount();
        // getIndexCount visits only attributes actually given in the layout or style, so any
        // absent attribute keeps its field default.
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            if (attr == 4) {
                cropWidth = a.getDimensionPixelSize(attr, (int) dpToPx(10));
            } else if (attr == 3) {
                cropHeight = a.getDimensionPixelSize(attr, (int) dpToPx(10));
            } else if (attr == 0) {
                borderWidth = a.getDimensionPixelSize(attr, (int) dpToPx(10));
            } else if (attr == 1) {
                borderColor = a.getColor(attr, 0xFFFFFFFF);
            } else if (attr == 2) {
                cornerRadius = a.getDimensionPixelSize(attr, (int) dpToPx(10));
            }
        }
        a.recycle();
        // The paint is created here because drawBorder reuses it on every frame.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        getLocationOnScreen(location);
    }

    public void redraw() {
        invalidate();
    }

    public CropView setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public CropView setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
        return this;
    }

    public CropView setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
        return this;
    }

    public void resetImage() {
        // Fits the bitmap width exactly to cropWidth and makes that the minimum scale, raising
        // maxScale if needed so the range stays valid. For example, a 1000x2000 bitmap in a
        // 200x300 box gives scale 0.2 and a shown height of 400, so offsetY is -50, centring the
        // image vertically.
        scale = cropWidth / (float) bitmap.getWidth();
        minScale = scale;
        if (maxScale < scale) {
            maxScale = scale;
        }
        float actualCropWidth = bitmap.getWidth();
        float actualCropHeight = bitmap.getHeight() * scale;
        offsetX = 0;
        offsetY = (cropHeight - actualCropHeight) / 2;
        redraw();
    }
}
