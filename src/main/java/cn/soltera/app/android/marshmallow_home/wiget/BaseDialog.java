/*
 * Gives dialogs shared title-bar helpers, toast shortcuts and default HTTP callbacks. The
 * title-bar setters look up views by fixed IDs once a subclass has set its content view. They show
 * the views they fill and return them for further changes. Toasts go to the owning activity. The
 * success callback checks one response type for a 401 code and logs out through the application
 * singleton, and the other callbacks just return true.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.JsonUtil;

public class BaseDialog extends Dialog implements View.OnClickListener, HttpRequest.HttpCallback {

    public BaseActivity activity ;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The context must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity)context ;
    }

    /**
     * The generic return lets callers assign the back view to any View subtype without a cast, so
     * a wrong type fails at the caller's assignment.
     */
    public <T extends View> T findBackButton() {
        return (T) findViewById(R.id.tv_title_bar_back);
    }

    public TextView findSubtitleView() {
        return (TextView) findViewById(R.id.tv_title_bar_subtitle);
    }



    public ImageButton setActionImage(@DrawableRes int id) {
        ImageButton btnAction = findViewById(R.id.btn_title_bar_action1);
        // The button is null when the current layout lacks this ID. In that case nothing changes
        // and null is returned.
        if (btnAction != null) {
            btnAction.setImageResource(id);
            btnAction.setVisibility(View.VISIBLE);
        }

        return btnAction;
    }

    public Button setActionText(@StringRes int id) {
        Button btnAction = findViewById(R.id.btn_title_bar_action);
        if (btnAction != null) {
            btnAction.setText(id);
            btnAction.setVisibility(View.VISIBLE);
        }
        return btnAction;
    }

    public <T extends View> T setBackText(@StringRes int id) {
        // Unlike the action setters, this has no null check, so the layout must contain the back
        // view and it must be a TextView.
        TextView tvBack = (TextView) findBackButton();
        tvBack.setText(id);
        return (T) tvBack;
    }


    public TextView setSubtitle(CharSequence subtitle) {
        TextView tvSubtitle = (TextView)findSubtitleView();
        if (tvSubtitle != null) {
            tvSubtitle.setText(subtitle);
            // An empty or null subtitle hides the view so it takes no space, and any other text
            // shows it.
            tvSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
        return tvSubtitle;
    }

    public TextView setTitleRes(@StringRes int id) {
        String title = getContext().getString(id);
        return setTitleText(title);
    }

    public TextView setTitleText(String title) {
        TextView tvTitle = findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(title);
        return tvTitle;
    }

    @Override
    public void onClick(View v) {

    }

    public void showToastRes(@StringRes int resId){
        activity.showLongToast(resId);
    }

    public void showToast(@Nullable CharSequence text){
        activity.showLongToast(text);
    }



    public void showAlertRes(@StringRes int resId) {
        // Although it is named as an alert, this shows a short toast, while showToastRes and
        // showToast use the long one.
        activity.showShortToast(resId);
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object resData) {
        // Only response type 3 has its body read as JSON. A missing or unreadable code gives -1,
        // so only an explicit 401 logs out and returns false.
        if (task.getResponseType() == 3) {
            int loginStatus = JsonUtil.optIntFromJson(resData.toString(), "code", -1);
            if (loginStatus == 401) {
                MyApplication.getInstance().logout(401);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        e.printStackTrace();
        return true;
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.HttpTask task) {
        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpTask task, byte[] chunk, long curBytes, long totalBytes, boolean ended) {
        return true;
    }
}
