/*
 * Draws a circular temperature dial and turns touches on its ring into a whole-number value
 * between min and max. Construction reads styled attributes, derives the canvas rotation and the
 * fallback gradient colours, and creates the two paints. onDraw then paints, in order, the
 * gradient track, the overlay beyond the current value, a round thumb disc centred in the view and
 * the value label on that disc. When interactive, onTouchEvent routes down, move and up events to
 * pressDown, drag and release, which share the dragging flag. Only a press that lands on the ring
 * starts a drag, and each value change is stored in progress, repaints the view and is reported to
 * the listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;

public class AcTemperatureSeekBar extends View {

    /**
     * Receives drag start, drag end and value updates; fromUser is true for touch-driven changes
     * and false when refreshProgress reports a value set in code.
     */
    public interface TemperatureChangeListener {
        void onProgressChanged(AcTemperatureSeekBar seekBar, int progress, boolean fromUser);
        void onStartTracking(AcTemperatureSeekBar seekBar);
        void onStopTracking(AcTemperatureSeekBar seekBar);
    }

    public int activeColor;
    public boolean dragging;

    public int disabledColor;
    public boolean hideValue;
    public int inactiveColor;
    public int labelColor;
    /**
     * Screen-space centre, recomputed on every draw from location and radius.
     */
    public float mCX;
    public float mCY;
    /**
     * Half the view width, set in onDraw. Touch mapping and hit testing treat (radius, radius) as
     * the centre, which matches the drawn circle only when the height equals the width, and the
     * value stays 0 until the first draw.
     */
    public float radius;
    public int labelTextSize;
    public int max = 30;
    public int min = 16;
    public int progress = 22;
    public int startValue = 0;
    public int endValue = 0;
    public boolean interactive = false;
    /**
     * Filled by getLocationOnScreen at the end of parseAttributes and read in onDraw to offset mCX
     * and mCY.
     */
    public int[] location = new int[2];
    public int strokeWidth = 5;
    public int gradientColorA = 0;
    /**
     * -1 marks an unset colour: parseAttributes copies A into B and then B into C, so giving only
     * A yields a single-colour track.
     */
    public int gradientColorB = -1;
    public int gradientColorC = -1;
    public int startAngle = 0;
    public int sweepAngle = 360;
    public int rotation = 0;
    public boolean reversed = false;
    public int thumbColorStart = 0;
    public int thumbColorMid = 0;
    public int thumbColorEnd = 0;
    /**
     * -1 means no fill colour, and drawThumb then uses the three-stop gradient even when the dial
     * is not interactive.
     */
    public int thumbFillColor = -1;
    public int thumbRadius = 0;
    public int valueTextSize = 0;
    public int valueTextColor = 0;
    public int unitTextSize = 0;
    /**
     * Text drawn in place of the number when the dial is not interactive.
     */
    public String placeholder = "";
    public TemperatureChangeListener listener = null;
    public Paint arcPaint;
    public TextPaint textPaint;

    public AcTemperatureSeekBar setHideValue(boolean hide) {
        this.hideValue = hide;
        return this;
    }

    /**
     * Starts a drag only if the touch lies on the ring band, and the press position itself already
     * sets the value. onStartTracking is called without a null check, so a listener must be set
     * before the dial is made interactive.
     */
    public void pressDown(float x, float y) {
        if (!hitTestThumb(x, y)) return;
        dragging = true;
        listener.onStartTracking(this);
        int newValue = positionToValue(x, y);
        if (newValue != progress) {
            progress = newValue;
            notifyProgress(true);
        }
    }

    /**
     * Ignored unless pressDown accepted the press; a change is reported only when the rounded
     * value differs, so small moves within one step fire nothing.
     */
    public void drag(float x, float y) {
        if (dragging) {
            int newValue = positionToValue(x, y);
            if (newValue != progress) {
                progress = newValue;
                notifyProgress(true);
            }
        }
    }

    /**
     * Applies the final position, ends tracking and clears dragging. It returns true only when a
     * drag was active, which lets onTouchEvent consume that up event.
     */
    public boolean release(float x, float y) {
        if (dragging) {
            int newValue = positionToValue(x, y);
            if (newValue != progress) {
                progress = newValue;
                notifyProgress(true);
            }
            listener.onStopTracking(this);
            dragging = false;
            return true;
        }
        return false;
    }

    /**
     * Converts a touch point into a value by measuring the angle at the centre from the nearer arc
     * endpoint. Both endpoints sit at the same height, so the left half measures from the start
     * end and the right half from the far end, and each result goes through angleToValue.
     */
    public final int positionToValue(float x, float y) {
        // Endpoint x values lie halfSweep − 90 degrees from the horizontal, mirrored about the
        // vertical axis (sweepAngle / 2 is integer division). For sweepAngle 270 that angle is
        // 45°, so with radius 100, startX ≈ 29.3 and endX ≈ 170.7.
        float startX = this.radius - (((float) Math.cos(Math.toRadians((this.sweepAngle / 2) - 90))) * this.radius);
        float endX = this.radius + (((float) Math.cos(Math.toRadians((this.sweepAngle / 2) - 90))) * this.radius);
        // startY and endY come out equal, so the chord between the endpoints is horizontal. With
        // sweepAngle 270 and radius 100 it lies at y ≈ 29.3 above the centre, or at y ≈ 170.7 when
        // reversed.
        float startY = this.reversed ? this.radius + (((float) Math.sin(Math.toRadians((this.sweepAngle / 2) - 90))) * this.radius) : this.radius - (((float) Math.sin(Math.toRadians((this.sweepAngle / 2) - 90))) * this.radius);
        float endY = this.reversed ? this.radius + (((float) Math.sin(Math.toRadians((this.sweepAngle / 2) - 90))) * this.radius) : this.radius - (((float) Math.sin(Math.toRadians((this.sweepAngle / 2) - 90))) * this.radius);
        // Touches beyond that chord fall in the gap and snap to min on the left half or to max on
        // the right half.
        boolean isOutside = this.reversed ? y > startY : y < startY;
        if (isOutside) {
            if (x < this.radius) {
                return angleToValue(0.0f);
            }
            return angleToValue(this.sweepAngle);
        }
        float dx = this.radius - x;
        float dy = this.radius - y;
        double distance = Math.sqrt((dx * dx) + (dy * dy));
        float dx3 = startX - this.radius;
        float dy3 = startY - this.radius;
        double distance3 = Math.sqrt((dx3 * dx3) + (dy3 * dy3));
        // angle at the center between the arc end and the touch point (law of cosines)
        if (x < this.radius) {
            // Left half: the angle comes from the start endpoint. With sweepAngle 270, radius 100
            // and a touch at (0, 100), distance = 100, distance3 = 100 and distance1² ≈ 5856. The
            // cosine is ≈ 0.707, which gives 45°, and with min 16 and max 30 the value is 18.
            float dx1 = startX - x;
            float dy1 = startY - y;
            double distance1 = Math.sqrt((dx1 * dx1) + (dy1 * dy1));
            return angleToValue((float) (Math.acos(((distance * distance) + (distance3 * distance3) - (distance1 * distance1)) / (distance * 2.0d * distance3)) * 180.0d / 3.141592653589793d));
        }
        // Right half: the angle from the far endpoint is subtracted from sweepAngle. A touch at
        // (100, 190) is 135° from that endpoint, which gives 270 − 135 = 135° and, with min 16 and
        // max 30, the value 16 + 7 = 23.
        float dx2 = endX - x;
        float dy2 = endY - y;
        double distance2 = Math.sqrt((dx2 * dx2) + (dy2 * dy2));
        return angleToValue((float) (this.sweepAngle - Math.acos(((distance * distance) + (distance3 * distance3) - (distance2 * distance2)) / (distance * 2.0d * distance3)) * 180.0d / 3.141592653589793d));
    }

    /**
     * Maps 0..sweepAngle linearly onto min..max and rounds to the nearest integer; angles outside
     * the range clamp to min or max. With sweepAngle 270, min 16 and max 30, 45° gives 16 + 2.33,
     * which rounds to 18.
     */
    public final int angleToValue(float angle) {
        if (angle <= 0.0f) {
            return this.min;
        }
        if (angle >= this.sweepAngle) {
            return this.max;
        }
        return Math.round(this.min + ((angle / this.sweepAngle) * (this.max - this.min)));
    }

    /**
     * Converts dp to pixels with the system display density and adds 0.5 so the callers' int casts
     * round instead of truncating; at density 3, dp(10) is 30.5 and casts to 30.
     */
    public float dp(float value) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (scale * value) + 0.5f;
    }

    /**
     * Draws the full track with a sweep gradient when interactive, or in disabledColor otherwise,
     * then repaints its first degree in a solid colour with a round cap. The canvas is rotated
     * about the bounds' centre and restored at the end, so later draws are not rotated.
     */
    public final void drawGradientArc(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeWidth(this.strokeWidth);
        this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
        int[] colors = {this.gradientColorC, this.gradientColorB, this.gradientColorA};
        float centerX = (left + right) / 2.0f;
        float centerY = (top + bottom) / 2.0f;
        canvas.rotate(this.rotation, centerX, centerY);
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, colors, new float[]{0.1f, 0.51f, 0.39f});
        if (this.interactive) {
            this.arcPaint.setShader(sweepGradient);
        } else {
            this.arcPaint.setShader(null);
            this.arcPaint.setColor(this.disabledColor);
        }
        canvas.drawArc(left, top, right, bottom, this.startAngle, this.sweepAngle, false, this.arcPaint);
        // In the disabled case the cap keeps disabledColor, because the colour changes only when
        // interactive.
        if (this.interactive) {
            this.arcPaint.setColor(this.gradientColorC);
        }
        // The shader has to be cleared here, or the one-degree cap would be painted with the
        // gradient again.
        this.arcPaint.setShader(null);
        canvas.drawArc(left, top, right, bottom, this.startAngle, 1.0f, false, this.arcPaint);
        canvas.restore();
    }

    /**
     * Covers the part of the track between the current value and the max end in activeColor or
     * inactiveColor, so the gradient shows only from the min end up to the value. Non-reversed,
     * with sweepAngle 270, min 16, max 30 and progress 23, the overlay spans 270 · 7 / 14 = 135°
     * in integer arithmetic.
     */
    public final void drawProgressArc(Canvas canvas, float left, float top, float right, float bottom) {
        float sweepAngle;
        float afterAngle;
        float afterAngleAfter;
        canvas.save();
        canvas.rotate(this.rotation, (left + right) / 2.0f, (top + bottom) / 2.0f);
        int strokeColor = this.interactive ? this.activeColor : this.inactiveColor;
        this.arcPaint.setStyle(Paint.Style.STROKE);
        // One pixel wider than the track with butt ends, so it overlies the track stroke beneath
        // it.
        this.arcPaint.setStrokeWidth(this.strokeWidth + 1);
        this.arcPaint.setStrokeCap(Paint.Cap.BUTT);
        this.arcPaint.setColor(strokeColor);
        this.arcPaint.setShader(null);
        if (this.reversed) {
            // Reversed: the overlay starts at the value's angle and runs to the end of the sweep,
            // so progress 23 starts it at 135° and sweeps the remaining 135°.
            afterAngle = this.startAngle + ((this.progress - this.min) * this.sweepAngle) / (this.max - this.min);
            sweepAngle = this.sweepAngle - afterAngle;
            afterAngleAfter = this.sweepAngle;
        } else {
            sweepAngle = (this.sweepAngle * (this.max - this.progress)) / (this.max - this.min);
            afterAngle = this.startAngle;
            afterAngleAfter = this.startAngle;
        }
        canvas.drawArc(left, top, right, bottom, afterAngle, sweepAngle, false, this.arcPaint);
        // Adds a one-degree, round-capped stroke at the max end of the track. At max the overlay
        // has zero length and this stroke is skipped.
        if (this.progress < this.max) {
            this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
            this.arcPaint.setColor(strokeColor);
            canvas.drawArc(left, top, right, bottom, afterAngleAfter, 1.0f, false, this.arcPaint);
        }
        canvas.restore();
    }

    /**
     * Renders an oval GradientDrawable (shape 1) into a temporary square bitmap thumbRadius·2
     * pixels wide, draws it at (left, top) and recycles it, so a new bitmap is allocated on every
     * frame. Bitmap.createBitmap throws for a zero size, so thumbRadius must be set to a positive
     * value.
     */
    public final void drawThumb(Canvas canvas, float left, float top) {
        this.arcPaint.setStyle(Paint.Style.FILL);
        this.arcPaint.setColor(this.thumbFillColor);
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A solid fill is used only when the dial is disabled and a fill colour other than -1 was
        // given; otherwise the three thumb colours form a gradient.
        if (!this.interactive && this.thumbFillColor != -1) {
            gradientDrawable.setColor(this.thumbFillColor);
        } else {
            gradientDrawable.setColors(new int[]{this.thumbColorStart, this.thumbColorMid, this.thumbColorEnd});
        }
        gradientDrawable.setShape(1);
        int width = this.thumbRadius * 2;
        int height = this.thumbRadius * 2;
        // An opaque drawable (getOpacity returns PixelFormat.OPAQUE, -1) gets an RGB_565 bitmap,
        // and any other drawable keeps alpha with ARGB_8888.
        Bitmap.Config config = gradientDrawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas bitmapCanvas = new Canvas(bitmap);
        gradientDrawable.setBounds(0, 0, width, height);
        gradientDrawable.draw(bitmapCanvas);
        canvas.drawBitmap(bitmap, left, top, this.arcPaint);
        bitmap.recycle();
    }

    /**
     * Centres either the number (interactive) or the placeholder (not) in the thumb's box, then
     * adds a smaller ℃ unit after the number. Nothing is drawn when the dial is interactive and
     * hideValue is set.
     */
    public final void drawLabel(Canvas canvas, float left, float top, float right, float bottom) {
        String text;
        if (this.interactive && this.hideValue) {
            return;
        }
        this.textPaint.setTextSize(this.valueTextSize);
        this.textPaint.setLetterSpacing(0.15f);
        this.textPaint.setColor(this.valueTextColor);
        this.textPaint.setFakeBoldText(true);
        if (this.interactive) {
            text = "" + this.progress;
        } else {
            text = this.placeholder;
        }
        // The text width is summed from per-glyph widths so that x can centre the string
        // horizontally in the box.
        float[] widths = new float[text.length()];
        int count = this.textPaint.getTextWidths(text, widths);
        float totalWidth = 0.0f;
        for (int i = count - 1; i >= 0; i--) {
            totalWidth += widths[i];
        }
        float x = left + ((right - left) - totalWidth) / 2.0f;
        // The baseline is the box's vertical middle plus half the text size: a box from 0 to 100
        // with text size 40 puts it at y = 70.
        float y = top + ((bottom - top) + this.valueTextSize) / 2.0f;
        canvas.drawText(text, x, y, this.textPaint);
        // The earlier return already handled interactive with hideValue, so this returns only for
        // the placeholder case.
        if (!this.interactive || this.hideValue) {
            return;
        }
        this.textPaint.setTextSize(this.unitTextSize);
        this.textPaint.setLetterSpacing(0.0f);
        this.textPaint.setFakeBoldText(false);
        // The unit starts right after the number, and its baseline (y − valueTextSize +
        // unitTextSize) lines its top up with the number's top.
        canvas.drawText("℃", x + totalWidth, (y - this.valueTextSize) + this.unitTextSize, this.textPaint);
    }

    public AcTemperatureSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AcTemperatureSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(context, attrs, defStyleAttr);
    }

    /**
     * TypedArray.getIndex yields only the attributes actually set, so any field whose attribute is
     * absent keeps its initialiser. The integers compared are positions within
     * R.styleable.AcTemperatureSeekBar.
     */
    public final void parseAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AcTemperatureSeekBar, defStyleAttr, 0);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == 19) {
                this.interactive = typedArray.getBoolean(attr, false);
            } else if (attr == 12) {
                this.hideValue = typedArray.getBoolean(attr, false);
            } else if (attr == 13) {
                this.max = typedArray.getInteger(attr, 100);
            } else if (attr == 14) {
                this.min = typedArray.getInteger(attr, 0);
            } else if (attr == 20) {
                this.progress = typedArray.getInteger(attr, 50);
            } else if (attr == 21) {
                this.startValue = typedArray.getInteger(attr, 0);
            } else if (attr == 22) {
                this.endValue = typedArray.getInteger(attr, 0);
            } else if (attr == 27) {
                this.sweepAngle = typedArray.getInteger(attr, 360);
            } else if (attr == 6) {
                this.strokeWidth = typedArray.getDimensionPixelSize(attr, (int) dp(10.0f));
            } else if (attr == 5) {
                this.disabledColor = typedArray.getColor(attr, -7829368);
            } else if (attr == 2) {
                this.gradientColorA = typedArray.getColor(attr, -7829368);
            } else if (attr == 3) {
                this.gradientColorB = typedArray.getColor(attr, -7829368);
            } else if (attr == 4) {
                this.gradientColorC = typedArray.getColor(attr, -7829368);
            } else if (attr == 0) {
                this.activeColor = typedArray.getColor(attr, -7829368);
            } else if (attr == 1) {
                this.inactiveColor = typedArray.getColor(attr, -7829368);
            } else if (attr == 10) {
                this.thumbFillColor = typedArray.getColor(attr, -7829368);
            } else if (attr == 7) {
                this.thumbColorStart = typedArray.getColor(attr, -7829368);
            } else if (attr == 8) {
                this.thumbColorMid = typedArray.getColor(attr, -7829368);
            } else if (attr == 9) {
                this.thumbColorEnd = typedArray.getColor(attr, -7829368);
            } else if (attr == 11) {
                this.thumbRadius = typedArray.getDimensionPixelSize(attr, (int) dp(10.0f));
            } else if (attr == 30) {
                this.valueTextSize = typedArray.getDimensionPixelSize(attr, (int) dp(50.0f));
            } else if (attr == 31) {
                this.unitTextSize = typedArray.getDimensionPixelSize(attr, (int) dp(9.0f));
            } else if (attr == 29) {
                this.valueTextColor = typedArray.getColor(attr, -16777216);
            } else if (attr == 18) {
                this.placeholder = typedArray.getString(attr);
            } else if (attr == 25) {
                this.labelTextSize = typedArray.getDimensionPixelSize(attr, (int) dp(13.0f));
            } else if (attr == 24) {
                this.labelColor = typedArray.getColor(attr, -12303292);
            } else if (attr == 23) {
                this.reversed = typedArray.getBoolean(attr, false);
            }
        }
        typedArray.recycle();
        // The rotation centres the gap at the top, or at the bottom when reversed. With sweepAngle
        // 270 the gap is 90°, so rotation is 360 − 45 = 315 and the arc runs clockwise from 315°
        // round to 225°; reversed, it is 180 − 45 = 135.
        if (this.reversed) {
            this.rotation = 180 - (90 - ((360 - this.sweepAngle) / 2));
        } else {
            this.rotation = 360 - (90 - ((360 - this.sweepAngle) / 2));
        }
        // B has to be resolved before C so that C can inherit A through B when only A is given.
        if (this.gradientColorB == -1) {
            this.gradientColorB = this.gradientColorA;
        }
        if (this.gradientColorC == -1) {
            this.gradientColorC = this.gradientColorB;
        }
        this.arcPaint = new Paint();
        this.arcPaint.setAntiAlias(true);
        this.arcPaint.setDither(true);
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(true);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        getLocationOnScreen(this.location);
    }

    /**
     * Despite the name, this tests for the ring band and not the thumb disc. Negative coordinates
     * are clamped to 0, then the distance from (radius, radius) must lie strictly between radius −
     * strokeWidth − 10dp and radius. Example: radius 100, strokeWidth 15 and density 2 (dp(10) =
     * 20.5) accept distances in (64.5, 100).
     */
    public final boolean hitTestThumb(float x, float y) {
        float thumbX = x < 0.0f ? 0.0f : x;
        float thumbY = y < 0.0f ? 0.0f : y;
        float dx = Math.abs(this.radius - thumbX);
        float dy = Math.abs(this.radius - thumbY);
        double distance = Math.sqrt((dx * dx) + (dy * dy));
        return distance > ((double) ((this.radius - this.strokeWidth) - dp(10.0f))) && distance < ((double) this.radius);
    }

    /**
     * Repaints and reports the current value with fromUser false; setProgress neither redraws nor
     * notifies, so call this after it.
     */
    public void refreshProgress() {
        notifyProgress(false);
    }

    /**
     * The invalidate call does not depend on the listener, and the null check makes the listener
     * optional on this path.
     */
    public final void notifyProgress(boolean fromUser) {
        invalidate();
        if (this.listener != null) {
            this.listener.onProgressChanged(this, this.progress, fromUser);
        }
    }

    /**
     * radius is derived from the width alone, and it also places the thumb and label box at the
     * view's centre.
     */
    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        this.radius = width / 2.0f;
        this.mCX = this.location[0] + this.radius;
        this.mCY = this.location[1] + this.radius;
        // Arc bounds are inset by half the stroke plus half a pixel, so the stroke is drawn
        // entirely inside the view.
        float left = (this.strokeWidth / 2.0f) + 0.5f;
        float top = (this.strokeWidth / 2.0f) + 0.5f;
        float right = (width - (this.strokeWidth / 2.0f)) - 0.5f;
        float bottom = (height - (this.strokeWidth / 2.0f)) - 0.5f;
        drawGradientArc(canvas, left, top, right, bottom);
        drawProgressArc(canvas, left, top, right, bottom);
        float thumbX = this.radius - this.thumbRadius;
        float thumbY = this.radius - this.thumbRadius;
        drawThumb(canvas, thumbX, thumbY);
        drawLabel(canvas, thumbX, thumbY, thumbX + (this.thumbRadius * 2), thumbY + (this.thumbRadius * 2));
    }

    /**
     * Integer.MIN_VALUE is MeasureSpec.AT_MOST. When the height is AT_MOST the view takes the
     * offered width and a 100dp height; when only the width is AT_MOST it takes both offered
     * sizes; otherwise super's measurement stands.
     */
    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == Integer.MIN_VALUE && heightMode == Integer.MIN_VALUE) {
            setMeasuredDimension(width, getContentHeight());
        } else if (widthMode == Integer.MIN_VALUE) {
            setMeasuredDimension(width, height);
        } else if (heightMode == Integer.MIN_VALUE) {
            setMeasuredDimension(width, getContentHeight());
        }
    }

    private int getContentHeight() {
        return (int) dp(100.0f);
    }

    /**
     * A dial that is not interactive defers entirely to View. Action codes 0, 1 and 2 are
     * ACTION_DOWN, ACTION_UP and ACTION_MOVE, and only an up event that ends a drag is consumed
     * here; every other event still goes to super.
     */
    @Override // android.view.View
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.interactive) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case 0:
                pressDown(x, y);
                break;
            case 1:
                if (release(x, y)) {
                    return true;
                }
                break;
            case 2:
                drag(x, y);
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The setters only store values and do not invalidate, so changes appear on the next draw.
     */
    public AcTemperatureSeekBar setMax(int max) {
        this.max = max;
        return this;
    }

    public AcTemperatureSeekBar setMin(int min) {
        this.min = min;
        return this;
    }

    public AcTemperatureSeekBar setInteractive(boolean enabled) {
        this.interactive = enabled;
        return this;
    }

    public AcTemperatureSeekBar setListener(TemperatureChangeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Clamps into [min, max]: with min 16 and max 30, 35 becomes 30 and 10 becomes 16.
     */
    public AcTemperatureSeekBar setProgress(int progress) {
        if (progress < this.min) {
            progress = this.min;
        } else if (progress > this.max) {
            progress = this.max;
        }
        this.progress = progress;
        return this;
    }

    public int getMax() {
        return this.max;
    }

    public int getMin() {
        return this.min;
    }

    public int getProgress() {
        return this.progress;
    }
}
