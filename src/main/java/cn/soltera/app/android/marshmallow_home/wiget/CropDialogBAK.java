/*
 * Shows a bitmap in an ImageView behind a mask view sized width by height, and lets the user pinch
 * to scale it and drag it up or down with touches on the container. When the finger lifts,
 * fixImageBounds pulls the scale back into 1 to 3 and limits the top margin around the mask. Save
 * maps the mask rectangle back into bitmap pixels through cropBitmap, hands the result to
 * cropListener and closes. The back button goes through dismiss, which notifies dismissListener
 * first. The caller must set bitmap, width and height before the dialog is first shown, since
 * initViews reads them during onCreate.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.BarUtils;

import cn.soltera.app.android.marshmallow_home.R;

public class CropDialogBAK extends BaseDialog {

    public ImageView imageView;
    public View maskView;

    public View container;
    public Bitmap bitmap;
    public int width;
    public int height;

    protected CropDialogBAK() {
        super(null, 0);
    }

    protected CropDialogBAK(Context context) {
        super(context, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_crop);
        initViews();
        bindTouchListener();
    }

    /**
     * True when the previous touch event also had exactly two pointers; the first event of a pinch
     * only records a baseline distance.
     */
    public boolean scaling;
    public double scaleStartDis;

    /**
     * Pinch scaling is incremental: each two-pointer event multiplies the current scaleX by the
     * ratio of the new finger distance to the previous one. For example, going from 200 px to 220
     * px at scaleX 1.5 gives 1.65. Returning true consumes every event, so the container keeps
     * receiving MOVE and UP events.
     */
    private boolean onImageTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 2) {
            double scaleDis = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            if (!scaling) {
                scaleStartDis = scaleDis;
            } else {
                float s = (float) (scaleDis / scaleStartDis * imageView.getScaleX());
                scaleStartDis = scaleDis;
                // A result at or below 0.2 is dropped rather than applied, while the baseline
                // distance has already moved on.
                if (s > 0.2) {
                    imageView.setScaleX(s);
                    imageView.setScaleY(s);
                }
            }
            scaling = true;
        } else {
            // Any pointer count other than two resets the flag, so the next pinch starts from a
            // fresh distance instead of comparing against a stale one.
            scaling = false;
        }

        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                logDragState(event.getY() - lastY);
                ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
                imageParams.topMargin += Math.round(event.getY() - lastY);
                imageView.setLayoutParams(imageParams);
                // Storing the new Y means each MOVE adds only the distance moved since the
                // previous event, not since ACTION_DOWN.
                lastY = event.getY();

            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            fixImageBounds();
        }
        return true;
    }

    public float lastY;

    /**
     * Clamps the scale to 1 to 3, then keeps the top margin within half of (measured image height
     * minus mask height) on either side of the mask's top. For example, with mask top 100, image
     * height 800 and mask height 400, the margin is held in -100 to 300.
     */
    public final void fixImageBounds() {
        if (imageView.getScaleX() < 1) {
            imageView.setScaleX(1);
            imageView.setScaleY(1);
        } else if (imageView.getScaleX() > 3) {
            imageView.setScaleX(3);
            imageView.setScaleY(3);
        }

        marginTopMax = maskView.getTop() + (getImageHeight() - height) / 2;
        marginTopMin = maskView.getTop() - (getImageHeight() - height) / 2;
        ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();

        if (imageParams.topMargin > marginTopMax) {
            imageParams.topMargin = marginTopMax;
            imageView.setLayoutParams(imageParams);
        } else if (imageParams.topMargin < marginTopMin) {
            imageParams.topMargin = marginTopMin;
            imageView.setLayoutParams(imageParams);
        }
    }

    public int marginTopMin;
    public int marginTopMax;

    public final void logDragState(float dy) {
        ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
    }

    /**
     * Measured height is the laid-out size and does not include the scaleX and scaleY set on the
     * view.
     */
    public final int getImageHeight() {
        return imageView.getMeasuredHeight();
    }

    public final void bindTouchListener() {
        // The listener sits on the container rather than the image, so a touch anywhere in the
        // container moves or scales the image.
        container.setOnTouchListener((v, ev) -> onImageTouch(v, ev));
    }

    public final double distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        double distanceInPx = Math.sqrt(dx * dx + dy * dy);
        return distanceInPx;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // Only this path notifies dismissListener; confirmCrop closes through super.dismiss and
        // skips it.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.dismiss();
    }

    private void onSaveClick(View v) {
        confirmCrop();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    public static interface DismissListener {
        public void onDismiss();
    }

    public static interface CropListener {
        public void onCrop(Bitmap bitmap);
    }

    public DismissListener dismissListener;
    public CropListener cropListener;

    /**
     * The window is stretched to fill the screen and the status bar colour is set to 0. The mask
     * is sized to width by height, and the image takes the same width with its top margin set to
     * the mask's current top.
     */
    public void initViews() {

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        BarUtils.setStatusBarColor(window, 0);
        setTitleRes(R.string.crop);
        findBackButton().setOnClickListener((v) -> onCancelClick(v));
        setActionText(R.string.save).setOnClickListener((v) -> onSaveClick(v));

        imageView = findViewById(R.id.image);
        maskView = findViewById(R.id.view_mask);
        container = findViewById(R.id.container);
        ConstraintLayout.LayoutParams maskParams = (ConstraintLayout.LayoutParams) maskView.getLayoutParams();
        maskParams.width = width;
        maskParams.height = height;
        maskView.setLayoutParams(maskParams);

        ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        imageParams.width = width;
        imageParams.topMargin = maskView.getTop();
        imageView.setLayoutParams(imageParams);


        imageView.setImageBitmap(bitmap);
    }

    /**
     * The crop is computed only when a listener is set, and the dialog then closes without
     * notifying dismissListener.
     */
    public final void confirmCrop() {
        if (cropListener != null) {
            cropListener.onCrop(cropBitmap());
        }
        super.dismiss();
    }

    /** The part of the bitmap under the mask, as the image is shown (scaled and moved). */
    public final Bitmap cropBitmap() {
        // The view scales around its pivot, so the visible rectangle is the laid-out size times s,
        // shifted by pivot times (1 - s).
        float s = imageView.getScaleX();
        float shownWidth = imageView.getWidth() * s;
        float shownHeight = imageView.getHeight() * s;
        // Returns the bitmap unchanged, or null, when there is no bitmap or the view has not been
        // measured yet.
        if (bitmap == null || shownWidth <= 0 || shownHeight <= 0) {
            return bitmap;
        }
        // Example: x 0, width 1000, pivotX 500 and s 2 give shownLeft -500 and shownWidth 2000.
        // With a 4000 px bitmap, kx is 2, so a mask at x 100 that is 400 wide maps to bitmap x
        // 1200 and width 800.
        float shownLeft = imageView.getX() + imageView.getPivotX() * (1 - s);
        float shownTop = imageView.getY() + imageView.getPivotY() * (1 - s);
        float kx = bitmap.getWidth() / shownWidth;
        float ky = bitmap.getHeight() / shownHeight;
        // The start is clamped to 0 and the size to what remains of the bitmap, so createBitmap
        // stays inside the source. An empty region falls back to the whole bitmap.
        int x = Math.max(0, Math.round((maskView.getX() - shownLeft) * kx));
        int y = Math.max(0, Math.round((maskView.getY() - shownTop) * ky));
        int w = Math.min(bitmap.getWidth() - x, Math.round(maskView.getWidth() * kx));
        int h = Math.min(bitmap.getHeight() - y, Math.round(maskView.getHeight() * ky));
        return w > 0 && h > 0 ? Bitmap.createBitmap(bitmap, x, y, w, h) : bitmap;
    }
}
