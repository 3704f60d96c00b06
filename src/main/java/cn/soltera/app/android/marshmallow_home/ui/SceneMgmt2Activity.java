/*
 * Shows scene management as a web page in a WebView. The page URL is built from the current
 * place's env key and the logged-in user's id, session id and user key. The WebView has
 * JavaScript, database and DOM storage enabled, and any SSL certificate error stops the page from
 * loading.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.KeyboardUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;

public class SceneMgmt2Activity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_v2);

        initTitleBarViews();

        bindClickListeners();

        setTitle(R.string.mgmt_scene_v2);

        loadWebPage();

        // Called after the page starts loading, so the layout adjusts when the soft keyboard opens
        // over web input fields.
        KeyboardUtils.fixAndroidBug5497(this);
    }

    public final void loadWebPage() {
        PlaceInfoBean placeInfoBean = LoginUtils.getCurrentPlace();
        LoginSession loginSession = LoginUtils.getLoginSession();
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl(ServerUrls.getEnvSessionUrl(placeInfoBean.getEnvKey(), String.valueOf(loginSession.getUserInfo().getUserId()), loginSession.getSessionId(), loginSession.getUserInfo().userKey));
        // 获取WebView的设置对象
        WebSettings settings = webView.getSettings();
        // 启用JavaScript支持
        settings.setJavaScriptEnabled(true);
        // 启用数据库
        settings.setDatabaseEnabled(true);
        // 启用文档存储
        settings.setDomStorageEnabled(true);
        // Cancelling the handler instead of proceeding means a page with a certificate error is
        // never shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时停止加载网页
                handler.cancel();
            }
        });
    }
}
