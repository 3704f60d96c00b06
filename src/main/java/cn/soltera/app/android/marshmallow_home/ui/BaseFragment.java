package cn.soltera.app.android.marshmallow_home.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.util.HttpRequest;

public class BaseFragment extends Fragment implements HttpRequest.HttpCallback, View.OnClickListener {

    public BaseActivity activity;

    public void initViews() {
        activity.initTitleBarViews();
    }

    public void initListeners() {
        activity.bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        activity = (BaseActivity) getActivity();
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append(":").append("onStart");
    }

    public void showLoading() {
        activity.showLoading();
    }

    public void hideLoading() {
        activity.dismissLoading();
    }

    public void showToastRes(int res) {
        activity.showLongToast(res);
    }

    public void showMessage(CharSequence message) {
        activity.showLongToast(message);
    }

    public void showSuccessToast(int res) {
        activity.showShortToast(res);
    }

    public void showMessageLong(CharSequence message) {
        activity.showShortToast( message);
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.HttpTask task) {
        return activity.onHttpPrepare(task);
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpTask task, byte[] bytes, long curLen, long totalLen, boolean responseDone) {
        return activity.onHttpResponse(task, bytes, curLen, totalLen, responseDone);
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
        return activity.onHttpSuccess(task, result);
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception cause) {
        return activity.onHttpFailure(task, cause);
    }

    @Override
    public void onClick(View v) {
        activity.onClick(v);
    }

    public boolean interceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public boolean consumeTouchEvent(MotionEvent event) {
        return true;
    }
}
