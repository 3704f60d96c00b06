/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by the intent's
 * "target" extra. JavaScript, database and DOM storage are enabled on the view.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;

public class AgreementActivity extends MyActivity {

    public final void loadContent(){

        String target = getIntent().getStringExtra("target");
        WebView webView = findViewById(R.id.webView);

        // Only "privacy" and "agreement" load a page; any other target leaves the view without a
        // URL.
        if (target.equals("privacy")) {
            webView.loadUrl(ServerUrls.getPrivacyUrl());
        } else if (target.equals("agreement")) {
            webView.loadUrl(ServerUrls.getAgreementUrl());
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // On any SSL error the handler is cancelled, so the page is not loaded over that
        // connection.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        initTitleBarViews();
        bindClickListeners();
        // Runs after setContentView, because it looks up the WebView in that layout.
        loadContent();
    }
}
