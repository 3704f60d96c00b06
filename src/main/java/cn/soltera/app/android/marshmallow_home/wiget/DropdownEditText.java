/*
 * An edit text whose right-hand compound drawable acts as a dropdown toggle. A finger lifted over
 * that icon goes to the ToggleListener set through the setOnClickListener overload; any other
 * touch follows normal editing.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 下拉编辑框
 */
public class DropdownEditText extends AppCompatEditText {
    public ToggleListener toggleListener;

    public interface ToggleListener {
        /**
         * 切换事件监听器
         */
        boolean toggle();
    }

    public DropdownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand drawable; the touch counts when it ends within the icon's
        // width plus end padding from the right edge.
        if (event.getAction() == MotionEvent.ACTION_UP
                && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getCompoundDrawables()[2].getIntrinsicWidth() - this.getPaddingEnd()) {
            if (toggleListener != null) {
                // The listener's return value decides whether the touch is consumed, so returning
                // false is the listener's choice to handle.
                return toggleListener.toggle();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * This overload takes a ToggleListener, not a View.OnClickListener, and only sets the icon
     * handler.
     */
    public void setOnClickListener(ToggleListener listener) {
        toggleListener = listener;
    }
}
