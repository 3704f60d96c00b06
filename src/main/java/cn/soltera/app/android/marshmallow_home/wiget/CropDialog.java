package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Crops a picture to the size of the view it will fill: the user moves and scales the picture under a mask of
 * width x height, and the part under the mask is handed to the crop listener. The crop logic is CropDialogBAK's.
 */
public class CropDialog extends CropDialogBAK {

    public CropDialog(Context context) {
        super(context);
    }

    public CropDialog setBitmap(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        return this;
    }

    public CropDialog setOnCropListener(CropListener listener) {
        this.cropListener = listener;
        return this;
    }

    public CropDialog setOnCancelCallback(DismissListener listener) {
        this.dismissListener = listener;
        return this;
    }
}
