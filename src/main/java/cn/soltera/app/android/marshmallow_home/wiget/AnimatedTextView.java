/*
 * Text view that plays a one-second pulse when text that was already non-empty changes to a
 * different value. The pulse scales from 0.8 to 1.2 while the colour moves from a darker to a
 * lighter shade, then settles back to scale 1 and the original colour. An end listener restores
 * that colour and scale and clears the animator; a new pulse cancels any running one first.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class AnimatedTextView extends AppCompatTextView {
    public AnimatorSet pulseAnimator;
    public int baseColor;

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setting text while the view is empty never animates, and neither does setting an equal
     * value.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        CharSequence old = getText();
        if (old != null && old.length() != 0) {
            if (!old.equals(text)) {
                startPulse();
            }
            super.setText(text, type);
            return;
        }
        super.setText(text, type);
    }

    /**
     * Halves the HSV value (0.8 becomes 0.4) and keeps hue and saturation; the alpha is dropped
     * and the result is opaque.
     */
    public final int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(hsv[2] * 0.5f, 0.0f);
        return Color.HSVToColor(hsv);
    }

    /**
     * Multiplies the HSV value by 1.5, capped at 1, so 0.4 becomes 0.6 and 0.8 becomes 1.0.
     */
    public final int brighten(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(hsv[2] * 1.5f, 1.0f);
        return Color.HSVToColor(hsv);
    }

    /**
     * Cancelling a running pulse also fires its end listener, which puts the earlier base colour
     * back before the current colour is read below.
     */
    public final void startPulse() {
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
        }
        int currentColor = getCurrentTextColor();
        baseColor = currentColor;
        int lighterColor = brighten(currentColor);
        int darkerColor = darken(baseColor);

        setScaleX(0.8f);
        setScaleY(0.8f);
        // The start state is applied at once, so the view shows it before the animators' first
        // frame.
        setTextColor(darkerColor);
        // The "textColor" property is driven through setTextColor(int), and ofArgb interpolates
        // each ARGB channel.
        ObjectAnimator colorToLight = ObjectAnimator.ofArgb(this, "textColor", darkerColor, lighterColor);
        ObjectAnimator scaleXUp = ObjectAnimator.ofFloat(this, "scaleX", 0.8f, 1.2f);
        ObjectAnimator scaleYUp = ObjectAnimator.ofFloat(this, "scaleY", 0.8f, 1.2f);
        AnimatorSet phase1 = new AnimatorSet();
        phase1.playTogether(colorToLight, scaleXUp, scaleYUp);
        phase1.setDuration(500L);

        ObjectAnimator colorToBase = ObjectAnimator.ofArgb(this, "textColor", lighterColor, baseColor);
        ObjectAnimator scaleXDown = ObjectAnimator.ofFloat(this, "scaleX", 1.2f, 1.0f);
        ObjectAnimator scaleYDown = ObjectAnimator.ofFloat(this, "scaleY", 1.2f, 1.0f);
        AnimatorSet phase2 = new AnimatorSet();
        phase2.playTogether(colorToBase, scaleXDown, scaleYDown);
        phase2.setDuration(500L);

        pulseAnimator = new AnimatorSet();
        // Phase 2 starts when phase 1 ends, giving 1000 ms in total.
        pulseAnimator.playSequentially(phase1, phase2);
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTextColor(baseColor);
                setScaleX(1.0f);
                setScaleY(1.0f);
                pulseAnimator = null;
            }
        });
        pulseAnimator.start();
    }
}
