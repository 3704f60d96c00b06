/*
 * Process-wide application object. At startup it sets up Timber logging, a persistent cookie jar,
 * DeviceActionHolder, DeviceCatalog, IconCatalog, ProductUtils and RoomUtils, then observes the
 * process lifecycle and SessionEvent posts. Each time the process comes to the foreground, a
 * logged-in user's session is checked with the server. A 201 or 401 code, or a logout or
 * environment-change event, posts a logout request. Whether that request succeeds or fails, it
 * ends in resetToLogin, which clears local session state, stops MyMqttService and opens
 * LoginActivity. Other code shares the static instance and cookie jar.
 */
package cn.soltera.app.android.marshmallow_home;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.soltera.app.android.marshmallow_home.bean.ReleaseTree;
import cn.soltera.app.android.marshmallow_home.bean.SessionEvent;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.ui.LoginActivity;
import cn.soltera.app.android.marshmallow_home.util.AppStorage;
import cn.soltera.app.android.marshmallow_home.util.DeviceActionHolder;
import cn.soltera.app.android.marshmallow_home.util.DeviceCatalog;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.IconCatalog;
import cn.soltera.app.android.marshmallow_home.util.IntegrityChecker;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ProductUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class MyApplication extends Application implements LifecycleEventObserver {

    /**
     * Stays null until initCookieJar runs from onCreate; clearCookies depends on it being set.
     */
    public static ClearableCookieJar cookieJar;

    /**
     * Assigned in onCreate, so getInstance returns null before the application is created.
     */
    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // ON_START from ProcessLifecycleOwner arrives when the process's first activity becomes
        // visible, so the session is checked again on every return to the foreground.
        if (event == Lifecycle.Event.ON_START) {
            Timber.i("Lifecycle.Event.ON_START");
            checkSession();
        } else if (event == Lifecycle.Event.ON_STOP) {
            Timber.i("Lifecycle.Event.ON_STOP");
        }
    }

    public void checkSession() {
        // Sends no request without a login, so a logged-out app never reaches the logout path from
        // here.
        if (!LoginUtils.isLoggedIn()) {
            return;
        }

        String url = ServerUrls.getEnvQueryUrl(LoginUtils.getCurrentPlaceKey());
        new HttpRequest(new HttpRequest.HttpCallback() {
            @Override
            public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
                // 解析结果
                int code = ResponseParser.parseBaseBean(result).code;
                // Only a body code of 201 or 401 ends the session; any other code leaves it in
                // place.
                if (code == 201 //
                        || code == 401) {
                    logout(code);
                }
                return true;
            }
        }).get(url, -1);
    }

    public void clearCookies() {
        Timber.w("clearCookie");
        cookieJar.clear();
    }

    public final void initCookieJar() {
        Timber.d("initCookie");
        // Cookies are kept in a SetCookieCache and persisted through SharedPreferences, so a
        // session survives restarts until clearCookies runs.
        cookieJar =
                new PersistentCookieJar(
                        new SetCookieCache(),
                        new SharedPrefsCookiePersistor(getBaseContext()));
    }

    public final void initLog() {
        // ReleaseTree gets the app-private "log" directory, which getDir creates if it does not
        // exist yet.
        Timber.plant(new ReleaseTree(getDir("log", MODE_PRIVATE)));
    }

    public void logout(final int code) {
        Timber.e("logout: reason=%d", code);
        // 注销
        String url = ServerUrls.getLogoutUrl();
        // Both callbacks end in exitToLogin, so local session state is dropped even when the
        // server logout fails.
        new HttpRequest(new HttpRequest.HttpCallback() {
            @Override
            public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
                exitToLogin(MyApplication.this);
                return true;
            }

            @Override
            public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
                exitToLogin(MyApplication.this);
                return true;
            }
        }).post(url, -1);
    }

    public static void exitToLogin(MyApplication application) {
        application.resetToLogin();
    }

    /**
     * Cookies, the saved session and the cache are cleared and the service is stopped before any
     * activity is finished, so the login screen opens with no local session left.
     */
    public final void resetToLogin() {
        clearCookies();
        LoginUtils.saveLoginSession(null);

        AppStorage.clearCache();

        // 停止服务
        stopService(new Intent(this, MyMqttService.class));

        // 转回登录页
        ActivityUtils.finishAllActivities();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK is required because startActivity is called from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the init steps below so that code they run can already reach getInstance.
        instance = this;

        initLog();

        // A failed environment check asks the app to exit.
        if (!IntegrityChecker.isTrustedEnvironment(this)) {
            AppUtils.exitApp();
        }

        initComponents();
    }

    public final void initComponents() {
        // 初始化组件
        initCookieJar();

        DeviceActionHolder.initDeviceActions(this);
        DeviceCatalog.init(this);
        IconCatalog.initCatalogs(this);
        ProductUtils.init(this);
        RoomUtils.init(this);

        // Lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // This registration lets onSessionEvent receive SessionEvent posts; it is paired with the
        // unregister in onTerminate.
        EventBus
                .getDefault()
                .register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        // LOGOUT and ENV_CHANGED both go through the same server logout, with 401 as the logged
        // reason.
        if (event.getEvent() == SessionEvent.LOGOUT
                || event.getEvent() == SessionEvent.ENV_CHANGED) {
            logout(401);
        }
    }

    @Override
    public void onTerminate() {
        EventBus
                .getDefault()
                .unregister(this);

        // The platform calls onTerminate only in emulated processes, not on production devices, so
        // this stop cannot be relied on as a shutdown step.
        stopService(new Intent(this, MyMqttService.class));
        super.onTerminate();
    }
}
