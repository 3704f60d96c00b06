/*
 * Draws a curtain graphic: a gradient bar across the top with a disc at each end, and twenty
 * stripes hanging below it that stand for the fabric. onDraw picks a layout from mode, calls
 * computeLayout to set segmentSize and segmentSpacing from the free width or height, shrinkRatio
 * and progress, then lets one or two segment painters draw the stripes before the bar and discs
 * are painted over their upper ends. Every painter shares the one Paint and sets its own style,
 * width and shader, so the order of calls decides what shows. Setters only change fields, and
 * refresh must be called to redraw.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 自定义的窗帘控件
 */
public class CurtainView extends View {
    /**
     * Compared with DeviceBean open-way constants in onDraw; a value that matches none of them
     * gets the horizontal stripe layout.
     */
    public int mode = 1;
    public int startColor = 0x00FFFFFF;//开始位置的背景颜色
    public int endColor = 0x00808080;//结束位置的背景颜色
    public int lineColor = 0x707070;//线条的颜色
    /**
     * Width of the lineColor border left visible on each side of a stripe, because the gradient
     * stripe is drawn this much narrower on top of the solid one; three times this value is also
     * the smallest stripe size computeLayout allows.
     */
    public float inset = 1f;//单位像素
    /**
     * Used as the full size of each end disc, which is drawn with half this value as its circle
     * radius, and as the margin that keeps stripes clear of the discs.
     */
    public float radius = 20f;//两侧圆的直径
    public float barThickness = 10f;//横杆的厚度
    /**
     * Fraction taken off the stripe size before progress is applied; 0 keeps the full size.
     */
    public float shrinkRatio;//线条的收缩比例
    /**
     * computeLayout widens the gaps most at 0.5 and not at all at 0 or 1.
     */
    public float progress;//窗帘的进度

    /**
     * Both are rewritten by computeLayout on every onDraw and read by the segment painters in the
     * same pass.
     */
    public float segmentSpacing;
    public float segmentSize;

    public Paint paint;

    public CurtainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurtainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads only the attributes actually set in XML or the style, mapping each styleable index to
     * a field, so absent ones keep the defaults above.
     */
    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CurtainView, defStyleAttr, 0);
        for (int i = 0, n = typedArray.getIndexCount(); i < n; i++) {
            int attr = typedArray.getIndex(i);
            if (attr == 4) {
                this.mode = typedArray.getInteger(attr, 1);
            } else if (attr == 8) {
                this.shrinkRatio = typedArray.getFloat(attr, 0f);
            } else if (attr == 0) {
                this.progress = typedArray.getFloat(attr, 0f);
            } else if (attr == 7) {
                this.startColor = typedArray.getColor(attr, 0);
            } else if (attr == 3) {
                this.endColor = typedArray.getColor(attr, 0);
            } else if (attr == 1) {
                this.lineColor = typedArray.getColor(attr, 0);
            } else if (attr == 2) {
                // Dimensions are converted to whole pixels before being stored in the float
                // fields.
                this.inset = typedArray.getDimensionPixelSize(attr, 0);
            } else if (attr == 5) {
                this.radius = typedArray.getDimensionPixelSize(attr, 0);
            } else if (attr == 6) {
                this.barThickness = typedArray.getDimensionPixelSize(attr, 0);
            }
        }
        // The TypedArray must be recycled once read; the Paint is created afterwards with
        // antialiasing and dithering for the gradients.
        typedArray.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * Places stripes from the right edge leftwards: stripe i ends at vWidth - radius -
     * i*(segmentSize+segmentSpacing), so with width 440, radius 20, size 10 and no spacing the
     * first spans 410..420 and the next 400..410.
     */
    public final void drawBottomSegments(Canvas canvas, int vWidth, int vHeight, int numberOfSegments) {
        //计算竖线放置的空间
        float rectHeight = barThickness + (radius - barThickness) / 2;
        // Stripes start at the lower edge of the bar: with radius 20 and barThickness 10 the bar
        // occupies y 5..15, so top is 15.
        float top = rectHeight;
        float bottom = vHeight;

        for (int i = 0; i < numberOfSegments; i++) {
            float right = vWidth - radius - i * (segmentSize + segmentSpacing);
            float left = right - segmentSize;

            // Solid stripe first, then the narrower gradient over it, which leaves an inset-wide
            // outline.
            drawVerticalLine(canvas, left, top, right, bottom);

            drawVerticalGradientLine(canvas, left + inset, top, right - inset, bottom);
        }
    }

    /**
     * Stroke width equals the box width, so the round-capped line fills left..right; the bottom
     * end is raised by half the width so its cap stops at bottom, while the top cap pokes above
     * top and lands under the bar drawn later.
     */
    public final void drawVerticalLine(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(right - left);
        // The previous gradient call leaves a shader on the shared Paint, which would override
        // lineColor if not cleared.
        paint.setShader(null);
        paint.setColor(lineColor);

        float halfLength = (right - left) / 2;
        canvas.drawLine(left + halfLength, top, left + halfLength, bottom - halfLength, paint);

        canvas.restore();
    }

    public final void drawVerticalGradientLine(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();

        // The gradient runs diagonally from the box's top-left to its bottom-right corner and
        // clamps to the end colours outside it.
        LinearGradient lin = new LinearGradient(left, top, right, bottom, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(right - left);
        paint.setShader(lin);

        float halfLength = (right - left) / 2;
        canvas.drawLine(left + halfLength, top, left + halfLength, bottom - halfLength, paint);

        canvas.restore();
    }

    public final void drawTopSegments(Canvas canvas, int vWidth, int vHeight, int numberOfSegments) {
        //计算竖线放置的空间
        float rectHeight = barThickness + (radius - barThickness) / 2;
        float top = rectHeight;
        float bottom = vHeight;

        for (int i = 0; i < numberOfSegments; i++) {
            // Mirror of drawBottomSegments: stripe i starts at radius +
            // i*(segmentSize+segmentSpacing), filling from the left edge rightwards.
            float left = radius + i * (segmentSize + segmentSpacing);
            float right = left + segmentSize;

            drawVerticalLine(canvas, left, top, right, bottom);

            drawVerticalGradientLine(canvas, left + inset, top, right - inset, bottom);
        }
    }

    /**
     * Horizontal layout: stripes span radius..vWidth - radius and stack downwards from the bar's
     * lower edge, each step segmentSize+segmentSpacing tall.
     */
    public final void drawRightSegments(Canvas canvas, int vWidth, int vHeight, int numberOfSegments) {
        //计算横线放置的起始位置
        float left = radius;
        float right = vWidth - radius;

        for (int i = 0; i < numberOfSegments; i++) {
            float rectHeight = barThickness + (radius - barThickness) / 2;
            float top = rectHeight + i * (segmentSpacing + segmentSize);
            float bottom = top + segmentSize;

            drawSolidLine(canvas, left, top, right, bottom);

            // Here the inset trims top and bottom, since these stripes get their thickness
            // vertically.
            drawGradientLine(canvas, left, top + inset, right, bottom - inset);
        }
    }

    public final void drawSolidLine(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(bottom - top);
        paint.setShader(null);
        paint.setColor(lineColor);

        float halfThickness = (bottom - top) / 2;
        // Endpoints are pulled in by half the thickness so the round caps end at left and right,
        // and the line runs along the box's vertical centre.
        canvas.drawLine(left + halfThickness, top + halfThickness, right - halfThickness, top + halfThickness, paint);

        canvas.restore();
    }

    public final void drawGradientLine(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();

        float halfThickness = (bottom - top) / 2;
        LinearGradient lin = new LinearGradient(left, top, right, bottom, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(bottom - top);
        paint.setShader(lin);

        canvas.drawLine(left + halfThickness, top + halfThickness, right - halfThickness, top + halfThickness, paint);

        canvas.restore();
    }

    /**
     * Called with top and bottom exactly barThickness apart, so both endpoints share y = top +
     * barThickness/2 and the line is horizontal; BUTT caps make it end exactly at left and right,
     * which onDraw sets to the disc centres.
     */
    public final void drawBottomBar(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();

        float halfThickness = barThickness / 2;
        LinearGradient lin = new LinearGradient(0, 0, 0, bottom, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(barThickness);
        paint.setShader(lin);

        canvas.drawLine(left, top + halfThickness, right, bottom - halfThickness, paint);

        canvas.restore();
    }

    /**
     * Each disc is centred half of radius in from its side and down from top; onDraw passes the
     * whole view, so the centres are (radius/2, radius/2) and (vWidth - radius/2, radius/2), the
     * bar's ends at its mid-height.
     */
    public final void drawRoundEnds(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.save();

        //左侧画圆
        {
            float cx = left + radius / 2;
            float cy = top + radius / 2;
            // This local shadows the field for the rest of the block, so the field is reached
            // through this.radius.
            float radius = this.radius / 2;
            int[] colors = {startColor, endColor};
            RadialGradient rg = new RadialGradient(cx, cy, radius, colors, null, Shader.TileMode.CLAMP);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setShader(rg);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        //右侧画圆
        {
            float cx = right - (float) (radius / 2);
            float cy = top + radius / 2;
            float radius = (float) (this.radius / 2);
            int[] colors = {startColor, endColor};
            // Reuses the fill style set for the left disc; only the shader is replaced.
            RadialGradient rg = new RadialGradient(cx, cy, radius, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(rg);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        canvas.restore();
    }

    /**
     * Setters do not redraw, so call this after changing progress, mode or shrinkRatio.
     */
    public void refresh() {
        invalidateView(false);
    }


    public final void invalidateView(boolean requestLayout) {
        //调整好参数之后 进行重绘
        invalidate();
    }

    /**
     * Chainable setters; they only store values, which take effect on the next draw.
     */
    public CurtainView setProgress(double progress) {
        this.progress = (float) progress;
        return this;
    }

    public CurtainView setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public CurtainView setShrinkRatio(double shrinkRatio) {
        this.shrinkRatio = (float) shrinkRatio;
        return this;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Twenty stripes in every layout, which matches the divide by 20 in computeLayout.
        int verticalSegments = 10;
        int horizontalSegments = 10;
        int vWidth = getWidth();
        int vHeight = getHeight();

        switch (mode) {
            case DeviceBean.OPEN_WAY_LEFT:
            case DeviceBean.OPEN_WAY_LEFT_ANGLE: {
                // Vertical stripes share the width left between the two discs.
                computeLayout((vWidth - 2 * radius));
                drawTopSegments(canvas, vWidth, vHeight, verticalSegments * 2);
                break;
            }
            case DeviceBean.OPEN_WAY_RIGHT:
            case DeviceBean.OPEN_WAY_RIGHT_ANGLE: {
                computeLayout((vWidth - 2 * radius));

                drawBottomSegments(canvas, vWidth, vHeight, verticalSegments * 2);
                break;
            }
            case DeviceBean.OPEN_WAY_BOTH:
            case DeviceBean.OPEN_WAY_BOTH_ANGLE: {
                computeLayout((vWidth - 2 * radius));
                drawTopSegments(canvas, vWidth, vHeight, verticalSegments);
                // Ten stripes come from each side and meet in the middle.
                drawBottomSegments(canvas, vWidth, vHeight, verticalSegments);
                break;
            }
            default: {
                // Height below the bar: vHeight - radius + (radius - barThickness)/2 equals
                // vHeight minus the bar's lower edge, e.g. 200 - 20 + 5 = 185 = 200 - 15 with
                // radius 20 and barThickness 10.
                computeLayout(vHeight - radius + (radius - barThickness) / 2);
                drawRightSegments(canvas, vWidth, vHeight, horizontalSegments * 2);
                break;
            }
        }

        // Bar and discs are painted last so they cover the stripes' upper caps.
        drawBottomBar(canvas, radius / 2f, (radius - barThickness) / 2f, vWidth - radius / 2f, (radius - barThickness) / 2f + barThickness);
        //画左右两个圆
        drawRoundEnds(canvas, 0, 0, vWidth, vHeight);
    }

    /**
     * Splits the space into 20 slots. Example with space 400, shrinkRatio 0.5, inset 1: base size
     * 400/20*0.5 = 10, minimum 3. At progress 0.25 radio is 0.5, so in an angle mode spacing
     * becomes 5 and size 5; at 0.5 radio is 1, and size 10 - 10 = 0 is under the minimum, so size
     * becomes 3 and spacing 7. Outside angle modes spacing stays 0 and size 10.
     */
    public final void computeLayout(float verticalSpaceFilled) {
        float minSegmentSize = inset * 3;//最小线条大小，低于这个尺寸就不需要进行动画缩放了
        float segmentNoSizePossible;
        this.segmentSize = segmentNoSizePossible = (verticalSpaceFilled / 20) * (1 - shrinkRatio);
        segmentSpacing = 0f;
        // Too small to animate: the minimum is used and spacing stays 0.
        if (segmentNoSizePossible <= minSegmentSize) {
            this.segmentSize = minSegmentSize;
        } else {
            // Triangle curve: radio rises from 0 at progress 0 to 1 at 0.5 and falls back to 0 at
            // 1; progress outside 0..1 gives a negative value that is cut to 0.
            float tmp = progress * 2;
            if (progress > 0.5) {
                tmp = (1 - progress) * 2;
            }
            float radio = tmp > 0 ? tmp : 0;
            if (DeviceBean.isAngleOpenWay(mode) && radio > 0) {
                segmentSpacing = radio * segmentSize;
                // Keeps size plus spacing equal to the base size while never letting a stripe drop
                // under the minimum.
                if ((segmentSize - segmentSpacing) < minSegmentSize) {
                    segmentSpacing = segmentSize - minSegmentSize;
                    segmentSize = minSegmentSize;
                } else {
                    segmentSize = segmentSize - segmentSpacing;
                }
            }
        }
    }
}
