/*
 * Base activity that the app's screens share. It wires the title bar's back button and bar taps,
 * shows one shared custom toast and a loading dialog built on first use, and hides the soft
 * keyboard when a touch is released outside an input field. Permission requests go through
 * EasyPermissions, whose results come back through onRequestPermissionsResult to the stored
 * permissionCallback; activity results are likewise forwarded to activityResultListener.
 * Subclasses must call initTitleBarViews before bindClickListeners, because the latter only
 * attaches listeners to views the former has looked up.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.ActivityUtils;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest.RequestInfo;
import cn.soltera.app.android.marshmallow_home.util.JsonUtil;
import cn.soltera.app.android.marshmallow_home.wiget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.util.List;

/**
 * 活动的顶级类，基本的功能都在这里实现
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MyActivity extends AppCompatActivity
        implements View.OnClickListener,
        HttpRequest.HttpListener,
        EasyPermissions.PermissionCallbacks {

    // Static, so one Toast instance is reused by every activity of this class and its subclasses;
    // it is built from the application context rather than from this activity.
    public static Toast toast;

    // Built on the first showLoading call and kept for later calls; dismissLoading does nothing
    // before that.
    public LoadingDialog loadingDialog = null;

    // Both are found by initTitleBarViews; either stays null when the current layout lacks that
    // view, and bindClickListeners skips null ones.
    public View titleBarLayout;
    public TextView backButton;

    // Set by requestPermissionsOrProceed when a request is made, cleared to null when the
    // permissions are already held, and reset to null in onCreate.
    public PermissionCallback permissionCallback;

    // When set and its interceptBack returns true, a tap on the title bar back button does not
    // finish the activity.
    public TitleBarBackInterceptor backInterceptor = null;
    public ActivityResultListener activityResultListener;

    /************ 辅助方法 ************/

    @Override
    public void onClick(View v) {
        final int bindValue = v.getId();
        // Dispatches on the view id: the back button finishes unless intercepted, and a tap on the
        // bar itself goes to onTitleBarClick.
        if (bindValue == R.id.tv_title_bar_back) {
            // 左上角的返回按钮被点击
            if (backInterceptor == null || !backInterceptor.interceptBack()) {
                finish();
            }
        } else if (bindValue == R.id.rl_title_bar) {
            // 标题栏被点击
            onTitleBarClick();
        }
    }

    // 子类可重写该方法，实现对标题栏的点击事件的监听
    public void onTitleBarClick() {
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /*********** Activity 相关操作 ************/

    public void goToMainActivity(AppCompatActivity act) {
        // Starts MainActivity, then passes MainActivity.class and true to
        // ActivityUtils.finishToActivity to unwind the back stack toward it.
        ActivityUtils.startActivity(new Intent(act, MainActivity.class));
        ActivityUtils.finishToActivity(MainActivity.class, true);
    }

    /*********** 请求权限相关 ************/

    /**
     * @param callback 用于通知权限被拒或通过
     */
    public boolean requestPermissionsOrProceed(int requestCode, String[] perms, int blockRationaleRestId, PermissionCallback callback) {
        // Returns true at once if every permission in perms is already held, so the caller can
        // proceed directly. Otherwise it stores callback, shows the request with the rationale
        // string resource and the EasyPermissions theme, and returns false; the outcome later
        // arrives through onPermissionsGranted or onPermissionsDenied.
        final boolean granted = EasyPermissions.hasPermissions(this, perms);
        if (!granted) {
            permissionCallback = callback;
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, requestCode, perms)
                            .setRationale(blockRationaleRestId)
                            .setTheme(R.style.EasyPermissions)
                            .build());
        } else {
            // Clearing here drops any callback left over from an earlier request.
            permissionCallback = null;
        }
        return granted;
    }

    /*********** 弹出提示框 ************/

    public void showShortToast(CharSequence message) {
        showToast(message, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public void showShortToast(int strRestId) {
        showToast(strRestId, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public void showLongToast(CharSequence message) {
        showToast(message, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    public void showLongToast(int strRestId) {
        showToast(strRestId, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    public void showToast(int strRestId, int gravity, int duration) {
        showToast(getResources().getString(strRestId), gravity, duration);
    }

    // Every call inflates a fresh toast layout and sets it on the shared Toast with the given
    // gravity and zero offsets. The layout root must be a TextView, because it is cast directly.
    public void showToast(CharSequence message, int gravity, int duration) {
        if (toast == null) {
            toast = new Toast(getApplicationContext());
        }
        View v = LayoutInflater.from(getApplication()).inflate(R.layout.toast, null);
        TextView textView = (TextView) v;
        textView.setText(message);
        toast.setView(v);
        toast.setDuration(duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /*********** 标题栏的设定相关 ************/

    public void setSubtitle(CharSequence subtitle) {
        TextView titleView = findViewById(R.id.tv_title_bar_subtitle);
        if (titleView != null) {
            titleView.setText(subtitle);
            // An empty or null subtitle hides the view so it takes no space; any other text makes
            // it visible again.
            if (TextUtils.isEmpty(subtitle)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Overrides Activity.setTitle to write into the custom title bar instead; does nothing
        // when the layout has no title view.
        TextView titleView = findViewById(R.id.tv_title_bar_title);
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = findViewById(R.id.tv_title_bar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Returns the button so the caller can attach its own listener; the result is null when the
    // layout lacks it, so callers must check.
    public ImageButton showTitleBarAction1Image(int imageId) {
        ImageButton button = findViewById(R.id.btn_title_bar_action1);
        if (button != null) {
            button.setImageResource(imageId);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    // Same as showTitleBarAction1Image, but for the second image action slot.
    public ImageButton showTitleBarAction2Image(int imageId) {
        ImageButton button = findViewById(R.id.btn_title_bar_action2);
        if (button != null) {
            button.setImageResource(imageId);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    public Button showTitleBarActionText(int textRestId) {
        Button button = findViewById(R.id.btn_title_bar_action);
        if (button != null) {
            button.setText(textRestId);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    /*********** 列表条目操作 ************/

    public void setListItemBackground(View view, int index, int count) {
        // Alternates two backgrounds by index parity: index 0 and 2 get the first drawable, index
        // 3 the second. The bottom divider is hidden only on the last row, so with count 5 the row
        // at index 4 has none. index must not be negative, or the modulo gives a negative array
        // index.
        int[] drawableIds = {R.drawable.list_item_background_1, R.drawable.list_item_background_2};
        int colorIndex = index % 2;
        view.setBackgroundResource(drawableIds[colorIndex]);
        View v_bottom = view.findViewById(R.id.view_bottom);
        if (v_bottom != null) {
            v_bottom.setVisibility((index + 1) == count ? View.GONE : View.VISIBLE);
        }
    }

    /*********** 内部接口 ************/

    public interface PermissionCallback {
        /**
         * Called from this activity's onPermissionsGranted and onPermissionsDenied for the request
         * that stored the callback.
         */
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface ActivityResultListener {
        /**
         * Receives every onActivityResult once it is set with setActivityResultListener.
         */
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * 用于拦截点击标题栏的返回按钮
     */
    public interface TitleBarBackInterceptor {
        /**
         * 在点击了标题栏的返回按钮时，触发该回调
         *
         * @return true = 需要拦截点击返回按钮事件，false = 不拦截
         */
        boolean interceptBack();
    }

    /*********** 重写父类方法 ************/

    public void initData() {
    }

    // 子类可重写该方法，在 setContentView 之后初始化内容区的控件
    public void initContentView() {
    }

    /**
     * 子类可重写该方法，处理对某个 MQTT 请求的回复
     *
     * @return true = 继续处理，false = 中止后续处理
     */
    public boolean onMqttMessageArrived(int seq, String topic, JSONObject payload) throws JSONException {
        // The default returns true, so processing continues unless a subclass returns false.
        return true;
    }

    // 子类可重写该方法，处理 MQTT 请求超时
    public void onMqttPublishTimeout(int seq) {
    }

    // Must run after setContentView, since findViewById returns null before the content exists.
    public void initTitleBarViews() {
        backButton = findViewById(R.id.tv_title_bar_back);
        titleBarLayout = findViewById(R.id.rl_title_bar);
    }

    public void bindClickListeners() {
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        if (titleBarLayout != null) {
            titleBarLayout.setOnClickListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new activity instance starts with no leftover listeners; the status bar is made
        // transparent here for every subclass.
        permissionCallback = null;
        activityResultListener = null;
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);
    }

    public void setBackInterceptor(TitleBarBackInterceptor interceptor) {
        backInterceptor = interceptor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The parent dispatch runs first, so child views receive the touch before the keyboard is
        // hidden.
        boolean result = super.dispatchTouchEvent(ev);
        // Acts only on finger release: if focus sits on a view other than an EditText or
        // AppCompatEditText and the keyboard is showing, the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View view = getCurrentFocus();
            // 焦点控件不是输入框且软键盘已弹出时，隐藏软键盘
            if (view != null
                    && !(view instanceof EditText)
                    && !(view instanceof androidx.appcompat.widget.AppCompatEditText)) {
                if (KeyboardUtils.isSoftInputVisible(this)) {
                    KeyboardUtils.hideSoftInput(view);
                }
            }
        }
        return result;
    }

    @Override
    public boolean onHttpPrepare(RequestInfo request) {
        return true;
    }

    @Override
    public boolean onHttpResponse(RequestInfo request, byte[] byteArray, long bytes, long total, boolean completed) {
        return true;
    }

    @Override
    public boolean onHttpSuccess(RequestInfo request, Object response) {
        // Only responses whose response type is 3 are inspected; the body string is read for
        // "code", which defaults to -1 when absent.
        if (request.getResponseType() == 3) {
            // 回复码为 401 时退出登录并中止后续处理
            if (JsonUtil.optIntFromJson(response.toString(), "code", -1) == 401) {
                MyApplication.getInstance().logout(401);
                // Returning false tells subclasses that call super first to skip their own
                // handling after the logout.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(RequestInfo request, Exception e) {
        // Prints the stack trace and returns true, so subclasses still show their own failure
        // message.
        e.printStackTrace();
        return true;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsDenied(requestCode, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MyActivity.this);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onResult(requestCode, resultCode, data);
        }
    }
}
