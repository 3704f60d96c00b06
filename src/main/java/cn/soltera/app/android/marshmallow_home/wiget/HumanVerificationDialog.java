/*
 * On each show, asks the server whether the operation opType needs an image code. That request is
 * tagged REQUEST_NEED_IMAGE_CODE so onHttpSuccess can tell it from the image download, which is
 * tagged REQUEST_IMAGE_CODE. When no code is needed the dialog closes and the listener gets an
 * empty string. Otherwise the image is fetched and shown, tapping it fetches a new one, and tv_ok
 * hands the trimmed input to the listener once it is non-empty. Cancelling only dismisses, with no
 * callback.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;

/**
 * <pre>
 * 人机验证（图形验证码）对话框：显示时先问服务器这类操作（opType）是否需要图形验证码，
 * 不需要时直接以空验证码回调；需要时显示图片，用户输入后以输入的验证码回调。
 * </pre>
 */
public class HumanVerificationDialog extends BaseDialog {

    public static final int REQUEST_NEED_IMAGE_CODE = 1;
    public static final int REQUEST_IMAGE_CODE = 2;

    public final int opType;
    public OnVerifiedListener verifiedListener;
    public EditText codeInput;
    public ImageView codeImage;

    public HumanVerificationDialog(Activity activity, int opType) {
        super(activity, R.style.CommonDialog);
        this.opType = opType;
    }

    public HumanVerificationDialog setOnVerifiedListener(OnVerifiedListener listener) {
        this.verifiedListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_human_verification);
        setCanceledOnTouchOutside(false);
        codeInput = findViewById(R.id.et_image_code);
        codeImage = findViewById(R.id.iv_image_code);
        codeImage.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void show() {
        // The dialog is shown before the answer arrives, so when no code is needed it closes as
        // soon as the first response comes back.
        super.show();
        codeInput.setText("");
        new HttpRequest(this).get(ServerUrls.getNeedImageCodeUrl(opType), REQUEST_NEED_IMAGE_CODE);
    }

    public void loadImageCode() {
        new HttpRequest(this).get(ServerUrls.getImageCodeUrl(), REQUEST_IMAGE_CODE, 1);
    }

    public void onVerified(String code) {
        // Dismisses first, so the listener runs with the dialog already closed.
        dismiss();
        if (verifiedListener != null) {
            verifiedListener.onVerified(code);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_image_code) {
            loadImageCode();
        } else if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.tv_ok) {
            String code = codeInput.getText().toString().trim();
            if (code.isEmpty()) {
                showToastRes(R.string.err_image_code_null);
                codeInput.requestFocus();
            } else {
                onVerified(code);
            }
        }
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
        // Responses that the base class rejects, or that arrive after the dialog has closed, are
        // dropped, so the listener is never called after a cancel.
        if (!super.onHttpSuccess(task, result) || !isShowing()) {
            return false;
        }
        if (task.getRequestCode() == REQUEST_NEED_IMAGE_CODE) {
            if (ResponseParser.isImageCode(result)) {
                loadImageCode();
            } else {
                onVerified("");
            }
        } else if (task.getRequestCode() == REQUEST_IMAGE_CODE) {
            byte[] bytes = (byte[]) result;
            // Bytes that do not decode give a null bitmap, which clears the image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            codeImage.setImageBitmap(bitmap);
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        super.onHttpFailure(task, e);
        // The dialog stays open after a failure; only the image request can be retried here, by
        // tapping the image.
        showToastRes(R.string.err_network);
        return true;
    }

    public interface OnVerifiedListener {
        /**
         * @param imageCode 用户输入的图形验证码；不需要验证码时为空字符串
         */
        void onVerified(String imageCode);
    }
}
