package cn.soltera.app.android.marshmallow_home.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * 视图展开/折叠动画工具类
 * <p>
 * 提供 View 高度的动画展开和折叠功能，支持自定义时长和目标高度。
 * 使用属性动画实现平滑的高度过渡效果。
 * <p>
 * 使用示例：
 * <pre>
 * // 展开视图
 * ViewExpandUtils.expand(detailsView);
 * 
 * // 折叠视图
 * ViewExpandUtils.collapse(detailsView);
 * 
 * // 自定义时长
 * ViewExpandUtils.collapseWithDuration(view, 500);
 * </pre>
 * 
 */
public class ViewExpandUtils {
    
    // 记录 View 原始 LayoutParams 高度的 Tag key
    private static final int TAG_LP_HEIGHT = R.id.expand_view_lp_height;

    // 记录属性动画的 Tag key
    private static final int TAG_LP_VALUE_ANIMATOR = R.id.expand_view_value_animator;

    // 默认动画时长：300ms
    private static final long DEFAULT_DURATION = 300;

    /**
     * 创建高度动画的辅助方法
     *
     * @param view 目标视图
     * @param isWidth true 表示宽度动画，false 表示高度动画
     * @param from 起始尺寸
     * @param to 目标尺寸
     * @return 配置好的 ValueAnimator（已添加更新监听器）
     */
    public static ValueAnimator createHeightAnimator(View view, boolean isWidth,
                                                      int from, int to) {
        // isWidth picks width or height despite the method name.
        ValueAnimator animator = ValueAnimator.ofInt(from, to);

        animator.addUpdateListener(animation ->
            applyAnimatedValue(isWidth, view, animation));

        return animator;
    }

    public static void applyAnimatedValue(boolean isWidth, View view, ValueAnimator animation) {
        // ofInt makes the animated value an Integer.
        int animatedValue = (int) animation.getAnimatedValue();
        if (isWidth) {
            setWidth(view, animatedValue);
        } else {
            setHeight(view, animatedValue);
        }
    }

    public static boolean cancelAnimation(View view) {
        // True only when an animator was stored; the tag is cleared either way.
        Object tag = view.getTag(TAG_LP_VALUE_ANIMATOR);
        boolean canceled = false;
        if (null != tag) {
            canceled = true;
            ((ValueAnimator) view.getTag(TAG_LP_VALUE_ANIMATOR)).cancel();
        }
        view.setTag(TAG_LP_VALUE_ANIMATOR, null);
        return canceled;
    }
    
    /**
     * 折叠指定视图
     * <p>
     * 将视图高度平滑动画到 0，并设置为 GONE。
     * 
     *
     * @param view 要折叠的视图
     */
    public static void collapse(final View view) {
        collapseWithDuration(view, DEFAULT_DURATION);
    }
    
    /**
     * 自定义时长折叠视图
     * 
     *
     * @param view 要折叠的视图
     * @param duration 动画时长（毫秒）
     */
    public static void collapseWithDuration(final View view, long duration) {
        // After cancelling, the saved layout height is put back; the collapse still starts from
        // the current on-screen height.
        if (cancelAnimation(view)) {
            restoreSavedHeight(view);
        }
        int initialHeight = view.getHeight();

        ValueAnimator valueAnimator = createHeightAnimator(view, false, initialHeight, 0);
        valueAnimator.setDuration(duration);

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also calls onAnimationEnd, so an interrupted collapse still
                // hides the view and restores the saved height.
                view.setVisibility(View.GONE);
                restoreHeight(view);
            }
        });

        // Stored so a later expand or collapse can cancel it.
        view.setTag(TAG_LP_VALUE_ANIMATOR, valueAnimator);
        valueAnimator.start();
    }

    public static void restoreHeight(final View view) {
        restoreSavedHeight(view);
    }
    
    /**
     * 展开指定视图
     * <p>
     * 将视图高度平滑动画到自适应高度，并设置为 VISIBLE。
     * 
     *
     * @param view 要展开的视图
     */
    public static void expand(final View view) {
        expandTo(view, 0);
    }
    
    /**
     * 展开指定视图到目标高度
     * 
     *
     * @param view 要展开的视图
     * @param height 目标高度（像素），0 表示自适应
     */
    public static void expandTo(final View view, int height) {
        expandWithDuration(view, height, DEFAULT_DURATION);
    }
    
    /**
     * 自定义时长展开视图
     * 
     *
     * @param view 要展开的视图
     * @param height 目标高度（像素），0 表示自适应
     * @param duration 动画时长（毫秒）
     */
    public static void expandWithDuration(final View view, int height, long duration) {
        // Saved only once, so an expand started mid-animation never records an animated height as
        // the original.
        saveOriginalHeight(view);
        int finalHeight = height;

        // Target: an explicit height above 0, else the layout height, else an unconstrained
        // measure, else the current height. MATCH_PARENT and WRAP_CONTENT are negative and fall
        // through.
        if (finalHeight <= 0) {
            finalHeight = getLayoutHeight(view);
            if (finalHeight <= 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                finalHeight = view.getMeasuredHeight();
            }
            if (finalHeight <= 0) {
                finalHeight = view.getHeight();
            }
        }
        // Must come before VISIBLE: cancelling a collapse runs its end listener, which sets GONE.
        cancelAnimation(view);

        setHeight(view, 1);
        view.setVisibility(View.VISIBLE);

        // No end listener, so the params keep finalHeight; a WRAP_CONTENT view measured at 240 px
        // ends with height 240 until a collapse restores it.
        ValueAnimator valueAnimator = createHeightAnimator(view, false, 1, finalHeight);
        valueAnimator.setDuration(duration);
        view.setTag(TAG_LP_VALUE_ANIMATOR, valueAnimator);
        valueAnimator.start();
    }

    public static int getLayoutHeight(View view) {
        // Raw params value, possibly MATCH_PARENT or WRAP_CONTENT; the view must have layout
        // params.
        return view.getLayoutParams().height;
    }

    public static void restoreSavedHeight(View view) {
        Object tag = view.getTag(TAG_LP_HEIGHT);
        if (null != tag) {
            // The saved value may be a negative constant such as WRAP_CONTENT, which is restored
            // as is.
            setHeight(view, (Integer) tag);
        }
    }

    public static void saveOriginalHeight(View view) {
        if (view.getTag(TAG_LP_HEIGHT) == null) {
            view.setTag(TAG_LP_HEIGHT, getLayoutHeight(view));
        }
    }

    
    /**
     * 设置 View 的高度
     * <p>
     * 修改 View 的 LayoutParams 高度值
     * 
     *
     * @param view 目标视图
     * @param height 目标高度（像素）
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Needs layout params already set on the view.
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * 设置 View 的宽度
     *
     * @param view 目标视图
     * @param width 目标宽度（像素）
     */
    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }
}
