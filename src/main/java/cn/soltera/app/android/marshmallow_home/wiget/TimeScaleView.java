/*
 * Draws a horizontal time ruler made of tick marks, a filled bar with an inset indicator, and a
 * shaded strip with time labels at major ticks, and lets the user drag it sideways. Each tick step
 * is baseWidth/tickDivisions pixels wide and stands for 100 time units, multiplied by zoom;
 * pixelToTime and isMajorTick decide which ticks are long and labeled. Touch moves go through
 * startDrag and dragBy, which shift timeStart in steps of 100, redraw, and report the new start
 * and unit width to the listener. Style values come from XML attributes in initAttributes, which
 * the three-argument constructor calls.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;

import cn.soltera.app.android.marshmallow_home.util.TimeFormatter;

public class TimeScaleView extends View {

    public final int timeRange = 3600;
    public int timeStart = 0;
    public int maxTimeRange = 3600;
    /**
     * Multiplier applied in pixelToTime and to the major-tick interval. zoomBy keeps it within
     * minZoom..maxZoom.
     */
    public int zoom = 1;
    public int maxZoom = 5;
    public int minZoom = 1;
    public int majorTickHeight = 30;
    public int minorTickHeight = 15;
    /**
     * Pixel width of ten tick steps. Divided by tickDivisions, the default 162 gives 16 px per
     * step after integer division.
     */
    public int baseWidth = 162;
    public int lastX;
    /**
     * Major ticks fall where pixelToTime is a multiple of zoom times this value. With 100 units
     * per step, that is every tenth step.
     */
    public final int unitScale = 1000;
    public final int tickDivisions = 10;
    public int rulerHeight = 27;
    public int tickColor = Color.GRAY;
    public int indicatorHeight = 15;
    public int indicatorColor = Color.parseColor("#66000000");
    public int labelAreaHeight = 42;
    public int labelBackgroundColor = Color.parseColor("#272727");
    public Paint paint;
    public int labelTextSize = 36;
    public int labelTextColor = Color.GRAY;
    public TextPaint textPaint;
    /**
     * Raw screen x and timeStart captured at ACTION_DOWN. Drags are measured from these values,
     * not from the previous move.
     */
    public int dragStartX;
    public int dragStartTime;
    public OnTimeScaleChangeListener listener;

    public TimeScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public interface OnTimeScaleChangeListener {
        void onTimeScaleChanged(int timeStart, int unitWidthMs);
    }

    public void startDrag(int x) {
        dragStartX = x;
        dragStartTime = timeStart;
    }

    /**
     * Converts the drag distance into whole tick steps and shifts timeStart by 100 per step from
     * its value at touch down. Moving the finger left raises the time: going from 200 px to 160 px
     * with 16 px steps gives c=40/16=2, so timeStart becomes dragStartTime+200. Integer division
     * ignores moves shorter than one step.
     */
    public void dragBy(int x2) {
        int unitWidth = baseWidth / tickDivisions;
        int c = (dragStartX - x2) / unitWidth;
        if (c != 0) {
            // A rightward drag is ignored once the ruler already sits at 0. Other negative results
            // are clamped to 0 below.
            if (c < 0 && timeStart == 0) {
                return;
            }
            // Only a change in the computed start redraws and notifies, so repeated moves within
            // the same step do nothing.
            if (timeStart != dragStartTime + c * 100) {
                timeStart = dragStartTime + c * 100;
                if (timeStart < 0) {
                    timeStart = 0;
                }
                lastX = x2;
                notifyChanged();
            }
        }
    }

    /**
     * Used at ACTION_UP to tell a drag from a tap by comparing against the touch-down x.
     */
    public boolean hasMovedFrom(final int x) {
        return x != dragStartX;
    }


    /**
     * Converts dp to pixels using the system display density, adding 0.5 so that an int cast
     * rounds; for example, 15 dp at density 2 gives 30.5, which casts to 30.
     */
    public float dp(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return dpValue * scale + 0.5f;
    }

    /**
     * Height requested under wrap_content: the tick row, ruler bar and label strip stacked.
     */
    private int getContentHeight() {
        return majorTickHeight + rulerHeight + labelAreaHeight;
    }

    /**
     * Walks one tick step at a time from the left edge. Major ticks span the full majorTickHeight
     * from the top, while the others are shorter and aligned to the bottom of that row.
     */
    public final void drawTicks(Canvas canvas, final int scaleStartX, final int scaleEndX) {
        int x = scaleStartX;
        int y = 0;
        final int topMinorTickY = majorTickHeight - minorTickHeight;
        paint.setColor(tickColor);
        final int unitWidth = baseWidth / tickDivisions;
        while (x < scaleEndX) {
            if (isMajorTick(x)) {
                canvas.drawLine(x, y, x, y + majorTickHeight, paint);
            } else {
                canvas.drawLine(x, topMinorTickY, x, topMinorTickY + minorTickHeight,
                        paint);
            }
            x += unitWidth;
        }
    }

    public final void drawTopBar(Canvas canvas, final int scaleStartX, final int scaleStartY, final int scaleEndX, final int scaleEndY) {
        paint.setColor(tickColor);
        canvas.drawRect(scaleStartX, scaleStartY, scaleEndX, scaleEndY, paint);
    }

    public final void drawIndicator(Canvas canvas, final int indicatorStartX, final int indicatorStartY, final int indicatorEndX, final int indicatorEndY) {
        paint.setColor(indicatorColor);
        canvas.drawRect(indicatorStartX, indicatorStartY, indicatorEndX, indicatorEndY, paint);
    }

    public int getTimeStart() {
        return timeStart;
    }

    /**
     * Same value that notifyChanged reports. With baseWidth 162 it is 16200/1000=16 at zoom 1 and
     * 8 at zoom 2, using integer division throughout.
     */
    public int getUnitWidth() {
        return baseWidth * 100 / unitScale / zoom;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * The baseline y centers text of labelTextSize in the strip; for example, a strip starting at
     * 57 with height 42 and text size 36 gives 57+3+36=96. Each major tick gets its formatted time
     * as a label.
     */
    public final void drawLabels(Canvas canvas, final int scaleStartX, final int labelAreaStartY, final int scaleEndX) {
        int y = labelAreaStartY + (labelAreaHeight - labelTextSize) / 2 + labelTextSize;
        int x = scaleStartX;
        float[] widths = new float[32];
        float tw;
        int offset;
        final int unitWidth = baseWidth / tickDivisions;
        while (x < scaleEndX) {
            if (isMajorTick(x)) {
                int v = pixelToTime(x);
                String s = TimeFormatter.formatMillisWithDigits(v, -1);
                tw = 0;
                // getTextWidths returns the character count, and the loop adds those characters'
                // widths to get the label width tw used for centering and clamping.
                int c = textPaint.getTextWidths(s, widths)-1;
                for (int i= c; i >= 0;i--) {
                    tw+=widths[i];
                }

                // first x position is defined by minimum X position
                offset = x - (int) (tw / 2f);
                if (offset < scaleStartX) {
                    offset = scaleStartX;
                }
                // last x position is defined by maximum X position
                if (offset + tw > scaleEndX) {
                    offset = (int) (scaleEndX - tw);
                }

                canvas.drawText(s, offset, y, textPaint);
            }
            x += unitWidth;
        }
    }

    public final void drawLabelBackground(Canvas canvas, final int left, final int margin, final int right,
                                     final int bottom) {
        paint.setColor(labelBackgroundColor);
        canvas.drawRect(left, margin, right, bottom, paint);
    }

    /**
     * Maps a pixel to a time: count whole steps from the left padding, take 100 units each, add
     * timeStart, then multiply by zoom. For example, with paddingLeft 0, x=160, 16 px steps,
     * timeStart 0 and zoom 1, the result is 10*100=1000. Every pixel within a step maps to that
     * step's start.
     */
    public final int pixelToTime(int x) {
        final int unitWidth = baseWidth / tickDivisions;
        return (((x - getPaddingLeft()) / unitWidth * 100) + timeStart) * zoom;
    }

    /**
     * Reads each attribute present in the styled set, matched by its index, and overwrites the
     * field's default. Attributes that are absent keep the field initializers. The paints are
     * built afterwards so that textPaint picks up the final label size and color.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {//获得我们所定义的自定义样式属性
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimeScaleView, defStyleAttr, 0);
        int indexCount = array.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = array.getIndex(i);

            if (attr == 11) {
                zoom = array.getInteger(attr, 1);
            } else if (attr == 12) {
                maxZoom = array.getInteger(attr, 5);
            } else if (attr == 13) {
                minZoom = array.getInteger(attr, 1);
            } else if (attr == 4) {
                majorTickHeight = array.getDimensionPixelSize(attr, (int) dp(30));
            } else if (attr == 5) {
                minorTickHeight = array.getDimensionPixelSize(attr, (int) dp(15));
            } else if (attr == 6) {
                baseWidth = array.getDimensionPixelSize(attr, (int) dp(162));
            } else if (attr == 1) {
                rulerHeight = array.getDimensionPixelSize(attr, (int) dp(27));
            } else if (attr == 0) {
                tickColor = array.getColor(attr, Color.GRAY);
            } else if (attr == 3) {
                indicatorHeight = array.getDimensionPixelSize(attr, (int) dp(15));
            } else if (attr == 2) {
                indicatorColor = array.getColor(attr, Color.parseColor("#66000000"));
            } else if (attr == 8) {
                labelAreaHeight = array.getDimensionPixelSize(attr, (int) dp(42));
            } else if (attr == 7) {
                labelBackgroundColor = array.getColor(attr, Color.parseColor("#272727"));
            } else if (attr == 10) {
                labelTextSize = array.getDimensionPixelSize(attr, (int) dp(36));
            } else if (attr == 9) {
                labelTextColor = array.getColor(attr, Color.GRAY);
            }
        }

        // All reads must finish before recycle, since the TypedArray cannot be used afterwards.
        array.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(1));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(labelTextColor);
        textPaint.setTextAlign(Paint.Align.LEFT);

        int[] location = new int[2];
        getLocationOnScreen(location);
        lastX = location[0] + getPaddingLeft();

    }

    /**
     * With zoom 1 a tick is major when its time is a multiple of 1000. If timeStart is 200, step k
     * has time k*100+200, so the first major tick falls at step 8. Zoom multiplies both sides of
     * the test, so it does not change which ticks are major.
     */
    public final boolean isMajorTick(int x) {
        return (pixelToTime(x) % (zoom * unitScale)) == 0;
    }

    public boolean isFullyZoomedOut() {
        return zoom >= maxZoom;
    }

    public boolean isFullyZoomedIn() {
        return zoom <= minZoom;
    }

    /**
     * Redraws, then passes the listener the new start and the same unit width as getUnitWidth. The
     * listener is copied to a local so the null check and the call use the same reference.
     */
    public void notifyChanged() {
        invalidate();
        final OnTimeScaleChangeListener listener = this.listener;
        if (listener != null) {
            listener.onTimeScaleChanged(timeStart, baseWidth * 100 / unitScale / zoom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int width = getWidth() - left - right;
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int height = getHeight();

        drawTicks(canvas, left, right + width);

        int scaleStartY = top + majorTickHeight;
        int scaleEndX = left + width;
        int scaleEndY = scaleStartY + rulerHeight;
        drawTopBar(canvas, left, scaleStartY, scaleEndX, scaleEndY);
        // Centers the indicator vertically in the bar; for example, a 27 px bar and a 15 px
        // indicator give a 6 px offset. It is also inset 1 dp from each end.
        int indicatorTop = (rulerHeight - indicatorHeight) / 2;
        int indicatorStartX = (int) (left + dp(1));
        int indicatorStartY = scaleStartY + indicatorTop;
        int indicatorEndX = (int) (scaleEndX - dp(1));
        int indicatorEndY = indicatorStartY + indicatorHeight;
        drawIndicator(canvas, indicatorStartX, indicatorStartY, indicatorEndX, indicatorEndY);
        int labelAreaStartY = scaleEndY;
        int labelAreaEndY = labelAreaStartY + labelAreaHeight;
        drawLabelBackground(canvas, left, labelAreaStartY, scaleEndX, labelAreaEndY);
        drawLabels(canvas, left, labelAreaStartY, scaleEndX);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, getContentHeight());
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, getContentHeight());
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses raw screen coordinates, so the drag distance does not depend on the view's own
        // position.
        int x2 = (int) event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                dragBy(x2);
                break;
            }
            case MotionEvent.ACTION_UP:
                // An up event after any horizontal movement is consumed here and skips
                // super.onTouchEvent, so a drag does not also count as a click.
                if (hasMovedFrom(x2)) {
                    // 拖拽不更新
                    return true;
                }
                break;
            // Records the drag origin, and the event then still goes to super.onTouchEvent.
            case MotionEvent.ACTION_DOWN: {
                startDrag(x2);
            }
        }
        return super.onTouchEvent(event);
    }


    public TimeScaleView setOnTimeScaleChangeListener(final OnTimeScaleChangeListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * Adds c to zoom and clamps the result to minZoom..maxZoom; for example, zoom 4 plus 3 with
     * maxZoom 5 gives 5. It neither redraws nor notifies, since notifyChanged does both.
     */
    public TimeScaleView zoomBy(int c) {
        zoom += c;
        if (zoom < minZoom) {
            zoom = minZoom;
        }
        if (zoom > maxZoom) {
            zoom = maxZoom;
        }
        return this;
    }


    /**
     * Only this constructor reads the XML attributes; the two-argument form delegates here with
     * defStyle 0.
     */
    public TimeScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

}
