// Stand-in for top.defaults.colorpicker.ColorPickerView (com.github.duanhong169:colorpicker), which Maven Central
// does not serve: a hue/saturation wheel that keeps the brightness and alpha of the colour it was given, picks the
// colour under the user's touch and tells its observers.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xff;
    private int color = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(3f);
        selectorPaint.setColor(Color.BLACK);
    }

    public void subscribe(ColorObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public int getColor() {
        return color;
    }

    /** Sets the colour from code: the observers hear it with fromUser false. */
    public void setInitialColor(int color) {
        // This view has only the hue and saturation wheel, so alpha and brightness stay as this
        // call sets them. The library's view can add brightness and alpha sliders that change
        // them.
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        this.color = color;
        invalidate();
        notifyObservers(false, true);
    }

    private void notifyObservers(boolean fromUser, boolean shouldPropagate) {
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.onColor(color, fromUser, shouldPropagate);
        }
    }

    private float radius() {
        return Math.max(1f, Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = centerX(), cy = centerY();
        int[] hues = new int[13];
        float[] pure = {0f, 1f, 1f};
        for (int i = 0; i < hues.length; i++) {
            pure[0] = (360 - i * 30) % 360;
            hues[i] = Color.HSVToColor(pure);
        }
        huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        saturationPaint.setShader(new RadialGradient(cx, cy, radius(), Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = centerX(), cy = centerY(), r = radius();
        canvas.drawCircle(cx, cy, r, huePaint);
        canvas.drawCircle(cx, cy, r, saturationPaint);
        double angle = Math.toRadians(-hsv[0]);
        float sx = (float) (cx + Math.cos(angle) * hsv[1] * r);
        float sy = (float) (cy + Math.sin(angle) * hsv[1] * r);
        canvas.drawCircle(sx, sy, Math.max(6f, r / 15f), selectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - centerX();
        float dy = event.getY() - centerY();
        float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
        hsv[0] = hue < 0 ? hue + 360f : hue;
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        if (hsv[2] == 0f) {
            hsv[2] = 1f; // a black start colour would leave nothing to pick
        }
        color = Color.HSVToColor(alpha, hsv);
        invalidate();
        notifyObservers(true, action == MotionEvent.ACTION_UP);
        return true;
    }
}
