/*
 * Fragment base that forwards its UI helpers, HTTP callbacks and clicks to the hosting
 * BaseActivity. The activity field is set in onStart from getActivity(), so every forwarding
 * method needs onStart to have run first; before that the field is null. HTTP results therefore
 * reach the activity's own onHttpSuccess and onHttpFailure, which route them by request code. The
 * MQTT and touch hooks are defaults for subclasses: they return true or do nothing.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import cn.soltera.app.android.marshmallow_home.util.HttpRequest;

public class BaseFragment extends Fragment implements HttpRequest.HttpCallback, View.OnClickListener {

    public BaseActivity activity;

    /**
     * initViews and initListeners act on the activity's views, not on this fragment's.
     */
    public void initViews() {
        activity.initTitleBarViews();
    }

    public void initListeners() {
        activity.bindClickListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires a host that extends BaseActivity; any other host throws
        // ClassCastException here.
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

    public void showToast(CharSequence message, int gravity, int duration) {
        activity.showToast(message, gravity, duration);
    }

    /**
     * 子类可重写该方法，处理对某个 MQTT 请求的回复
     *
     * @return true = 继续处理，false = 中止后续处理
     */
    public boolean onMqttMessageArrived(int seq, String topic, JSONObject payload) throws JSONException {
        return true;
    }

    // 子类可重写该方法，处理 MQTT 请求超时
    public void onMqttPublishTimeout(int seq) {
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

    /**
     * Returns whatever the activity returns, so a subclass that calls super receives the
     * activity's decision on whether the result was handled.
     */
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

    /**
     * Both touch hooks return true by default without reading the event.
     */
    public boolean interceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public boolean consumeTouchEvent(MotionEvent event) {
        return true;
    }
}
