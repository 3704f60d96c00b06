/*
 * A developer options screen with four entries. Two of them open the MQTT and network-status debug
 * activities. The other two open the external app named in the methods through a fixed deep link.
 * Before a link is launched, resolveDouyinUri checks which of two app packages is installed and
 * rewrites the link's scheme to match. If neither package is installed, a toast is shown instead.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.R;

import com.blankj.utilcode.util.AppUtils;

/**
 * 开发者选项
 */
public class DebugActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();

        // Each id must exist in activity_debug, because the result of findViewById is used without
        // a check.
        int[] ids = {R.id.tv_connection, R.id.tv_mqtt, R.id.tv_douyin0, R.id.tv_douyin1};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle("开发者选项");
    }

    @Override
    public void onClick(View v) {
        // Each entry is handled by id, and the method that opens its target is called.
        super.onClick(v);
        final int id = v.getId();

        /**
         * 查看网络状态
         */
        if (id == R.id.tv_connection) {
            openConnectionDebug();
        }

        /**
         * 调试Mqtt Activity
         */
        else if (id == R.id.tv_mqtt) {
            openMqttDebug();
        }

        /**
         * 打开抖音的用户信息
         */
        else if (id == R.id.tv_douyin0) {
            openDouyinProfile();
        }

        /**
         * 打开抖音的视频详情页
         */
        else if (id == R.id.tv_douyin1) {
            openDouyinDetail();
        }
    }

    /**
     * 打开抖音的用户信息
     */
    public final void openDouyinProfile() {
        // The link is first passed through resolveDouyinUri. A null result means neither package
        // is installed.
        String url = "snssdk1128://user/profile/1000000000000001";
        Uri douyinUri = resolveDouyinUri(url);
        if (douyinUri != null) {
            // The Intent carries only the data Uri, so the system chooses the handling app by the
            // Uri's scheme.
            Intent intent = new Intent();
            intent.setData(douyinUri);
            startActivity(intent);
        } else {
            showLongToast("无法跳转到抖音");
        }
    }

    /**
     * 打开抖音的视频详情页
     */
    public final void openDouyinDetail() {
        String url = "snssdk1128://aweme/detail/7000000000000000001";
        Uri douyinUri = resolveDouyinUri(url);
        if (douyinUri != null) {
            Intent intent = new Intent();
            intent.setData(douyinUri);
            startActivity(intent);
        } else {
            showLongToast("无法跳转到抖音");
        }
    }

    /**
     * 解析抖音的协议地址
     *
     * @param url 原始抖音协议地址
     * @return 根据安装包修正后的抖音协议地址Uri
     */
    public final Uri resolveDouyinUri(String url) {
        Uri douyinUri = Uri.parse(url);
        if (douyinUri == null) {
            return null;
        }

        String pkgName;
        boolean isInstall;
        pkgName = "com.ss.android.ugc.aweme";
        isInstall = AppUtils.isAppInstalled(pkgName);
        if (isInstall) {
            String str = url.replace(douyinUri.getScheme(), "snssdk1128");
            douyinUri = Uri.parse(str);

        } else {
            pkgName = "com.ss.android.ugc.aweme.lite";
            isInstall = AppUtils.isAppInstalled(pkgName);
            if (isInstall) {
                String str = url.replace(douyinUri.getScheme(), "snssdk2329");
                douyinUri = Uri.parse(str);
            }

        }
        // isInstall holds the result of the last check made, so null comes back only when neither
        // package is present.
        return isInstall ? douyinUri : null;
    }

    /**
     * 跳转到Mqtt调试Activity
     */
    public final void openMqttDebug() {
        Intent intent = new Intent(this, DebugMqttActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转到网络状态调试Activity
     */
    public final void openConnectionDebug() {
        Intent intent = new Intent(this, DebugConnectionActivity.class);
        startActivity(intent);
    }
}
