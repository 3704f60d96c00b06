/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the APK into the app's
 * cache directory and hands the file to the system installer. All state is kept in static fields,
 * and one singleton serves as the HTTP callback for every step. checkUpdate stores the activity
 * and the force flag, then sets the checking lock. onHttpSuccess parses the reply and may call
 * showUpdateConfirm, whose positive button starts the download. onHttpResponse throttles progress
 * onto the UI thread, where updateDownloadProgress finishes the cycle. The lock is cleared when
 * the check reply or a failure arrives, set again while the confirm dialog and download run, and
 * cleared when the user declines or the download completes.
 */
package cn.soltera.app.android.marshmallow_home.util;

import androidx.appcompat.app.AppCompatActivity;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DownloadDialog;
import cn.soltera.app.android.marshmallow_home.wiget.UpdateConfirmDialog;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用更新检查和下载
 * 
 */
public class AppUpdateChecker implements HttpRequest.HttpCallback {
    
    // 请求标志：检查更新
    public static int FLAG_CHECK = 1;
    
    // 请求标志：下载APK
    public static int FLAG_DOWNLOAD = 2;

    // 单例实例
    public static AppUpdateChecker instance = new AppUpdateChecker();
    
    // Activity引用
    public static AppCompatActivity activity;
    
    // 强制显示更新提示的标志
    public static boolean forceNotice;
    
    // 版本号
    public static String version;
    
    // APK文件大小
    public static long size;
    
    // 下载URL
    public static String url;
    
    // 更新日志
    public static String changelog;
    
    // 用于保存更新检查状态的缓存存储
    public static SPUtils prefs;
    
    // 检查锁，防止重复检查
    public static boolean checking;
    
    // 下载进度对话框
    public DownloadDialog downloadDialog;
    
    // 上次进度更新时间，用于限制更新频率
    public static long lastProgressTime;

    /**
     * 检查更新
     * 
     *
     * @param appCompatActivity Activity实例
     * @param isForceNotice 是否强制显示更新提示（忽略已忽略的版本）
     */
    public static void checkUpdate(AppCompatActivity appCompatActivity, boolean isForceNotice) {
        // 检查锁，防止重复检查
        if (checking) {
            // A second call made while a check, dialog or download is active is dropped without
            // any request.
            return;
        }
        
        // 非强制检查时，检查今日是否已检查过
        if (!isForceNotice && isCheckedRecently()) {
            // Only a forced check bypasses the 24-hour throttle. last_check is saved only in
            // onHttpSuccess, so a failed request does not start the waiting window.
            return;
        }

        // These must be set before the request, because the callbacks use activity to build
        // dialogs and forceNotice to decide whether failures are shown.
        activity = appCompatActivity;
        forceNotice = isForceNotice;
        checking = true;

        // 发送检查更新请求
        new HttpRequest(instance).get(ServerUrls.getAppUpdateUrl(), FLAG_CHECK);
    }

    /**
     * 获取缓存存储实例
     */
    public static SPUtils getPrefs() {
        if (prefs == null) {
            // The store is created lazily on first use, and both "ignore_version" and "last_check"
            // live in the "app_update" store.
            prefs = SPUtils.getInstance("app_update");
        }
        return prefs;
    }

    /**
     * 设置忽略的版本号
     * 
     *
     * @param version 要忽略的版本号
     */
    public static void setIgnoredVersion(String version) {
        getPrefs().put("ignore_version", version);
    }

    /**
     * 判断指定版本是否已被忽略
     * <p>
     * 比较版本号，如果当前保存的版本号与传入的版本号相同，则返回true。
     * 
     *
     * @param version 要判断的版本号
     * @return true表示该版本已被忽略，false表示未被忽略
     */
    public static boolean isIgnoredVersion(String version) {
        // This is an exact string comparison, so "1.2" and "1.2.0" count as different versions.
        return getPrefs().getString("ignore_version", "").equals(version);
    }

    /**
     * 检查上次检查更新的时间，24小时内是否已检查过
     * 
     * @return true表示24小时内已检查过，false表示超过24小时或从未检查过
     */
    public static boolean isCheckedRecently() {
        long LastCheck = getPrefs().getLong("last_check", 0);
        // 24小时 = 24 * 60 * 60 * 1000 毫秒
        long twentyFourHours = 24 * 60 * 60 * 1000;
        // Example: after a check at time T, a call at T + 86,399,999 ms returns true and a call at
        // T + 86,400,000 ms returns false. With nothing stored, the last check is 0, so the result
        // is false.
        return System.currentTimeMillis() < LastCheck + twentyFourHours;
    }

    /**
     * 保存检查更新的时间
     */
    public static void saveLastCheckTime() {
        getPrefs().put("last_check", System.currentTimeMillis());
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpTask task, Object result) {
        // The lock and timestamp are updated before parsing, so even a malformed or non-200 reply
        // counts as the day's check.
        checking = false;  // 释放检查锁
        saveLastCheckTime();  // 保存检查时间
        
        try {
            // 解析更新信息JSON
            JSONObject object = new JSONObject(result.toString());
            int code = object.getInt("code");
            if (code != 200) {
                // This shows nothing unless the check was forced.
                showUpdateFailed();
                return false;
            }
            
            JSONObject dataObject = object.getJSONObject("data");
            version = dataObject.getString("version");
            size = dataObject.getLong("size");
            // changelog is optional, and a missing key falls back to a localized default text. A
            // missing version, size or url throws and ends in the outer catch.
            try{
                changelog = dataObject.getString("changelog");
            } catch (JSONException e){
                changelog = activity.getString(R.string.update_changelog_default);
            }
            url = dataObject.getString("url");

            // 如果版本未被忽略或强制显示，则显示更新确认对话框
            if (!isIgnoredVersion(version) || forceNotice) {
                showUpdateConfirm(version, size, changelog);
            }
        } catch (JSONException e) {
            showUpdateFailed();
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 显示更新失败提示
     */
    public static void showUpdateFailed() {
        if (!forceNotice) {
            // 非强制检查时，静默失败
            return;
        }
        // 强制检查时，显示失败提示
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setMessage(activity.getString(R.string.update_fail_message))
                .setTitle(activity.getString(R.string.update_fail_title))
                .setSingleButton(true)
                .show();
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpTask task, byte[] data, long bytesRead, long totalBytes, boolean completed) {
        // 限制进度更新频率，避免过于频繁
        long currentTime = System.currentTimeMillis();
        // Example: progress calls at 0, 100 and 160 ms push only the 0 and 160 ms updates. The
        // completed call always passes, so the final state is never dropped.
        if (completed || currentTime - lastProgressTime >= 150) {  // 每150ms更新一次
            lastProgressTime = currentTime;
            // 在主线程更新UI
            ThreadUtils.runOnUiThread(() -> {
                // totalBytes is the value that updateDownloadProgress later compares with the
                // advertised size.
                updateDownloadProgress(totalBytes, completed, task);
            });
        }
        return true;
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.HttpTask task) {
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpTask task, Exception e) {
        // Clears the lock after both check and download failures. The failure dialog appears only
        // for forced checks.
        checking = false;  // 释放检查锁
        e.printStackTrace();
        showUpdateFailed();
        return true;
    }

    /**
     * 显示更新确认对话框
     * 
     *
     * @param version 版本号
     * @param fileSize 文件大小（字节）
     * @param changelog 更新日志
     */
    public static void showUpdateConfirm(String version, long fileSize, String changelog) {
        // The lock is held while the dialog is open and through the download. onNegative or the
        // end of the download releases it.
        checking = true;  // 设置检查锁
        UpdateConfirmDialog dialog = new UpdateConfirmDialog(activity);

        dialog.setListener(new UpdateConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive() {
                // 确认更新：开始下载
                String filename = getActivity().getCacheDir().getPath() + "/marshmallow_home.apk";

                // 重置进度时间
                setLastProgressTime(0);
                // 发起下载请求
                new HttpRequest(getInstance()).download(url, getDownloadFlag(), filename);
                dialog.dismiss();
            }

            @Override
            public void onNegative() {
                // 取消更新：释放锁并忽略该版本
                setChecking(false);
                // Only one declined version is remembered, and each later decline replaces it.
                setIgnoredVersion(version);
                dialog.dismiss();
            }
        });

        dialog.setMessage(changelog)
                .setHideCancel(false)
                .setSize(fileSize)
                .setVersion(version)
                .show();
    }

    /**
     * 显示下载失败提示
     */
    public static void showDownloadFailed() {
        // Unlike showUpdateFailed, this dialog appears whether or not the check was forced.
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setMessage(activity.getString(R.string.update_download_fail_message))
                .setTitle(activity.getString(R.string.update_download_fail_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * 更新下载进度
     * <p>
     * 在主线程中更新下载进度对话框，并在下载完成时触发安装或显示错误。
     * 
     *
     * @param bytesRead 字节数，完成时与文件大小比较
     * @param completed 是否下载完成
     * @param task HTTP任务对象
     */
    private void updateDownloadProgress(long bytesRead, boolean completed, HttpRequest.HttpTask task) {
        // 首次更新时创建下载对话框
        if (downloadDialog == null) {
            // The dialog is created on the first progress tick and set to null at completion, so
            // each download gets a fresh one.
            downloadDialog = new DownloadDialog(activity);
        }
        downloadDialog.setDownloaded(bytesRead)
                .setTotal(size)
                .show();

        if (completed) {
            downloadDialog.dismiss();
            downloadDialog = null;
            
            // Success depends only on the byte count matching the advertised size. For example,
            // with size 5,000,000 and 4,999,000 received, the failure dialog is shown instead of
            // the installer.
            if (bytesRead == size) {
                // 下载成功：安装APK
                installApp(task.getFilePath());
            } else {
                // 下载失败：显示错误提示
                showDownloadFailed();
            }
            // The lock is released only after the installer or the failure dialog has been
            // started.
            checking = false;
        }
    }

    /**
     * 获取Activity实例
     * 
     *
     * @return Activity实例
     */
    public static AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * 获取单例实例
     * 
     *
     * @return AppUpdateChecker实例
     */
    public static AppUpdateChecker getInstance() {
        return instance;
    }

    /**
     * 获取下载请求标志
     * 
     *
     * @return 下载请求标志
     */
    public static int getDownloadFlag() {
        return FLAG_DOWNLOAD;
    }

    /**
     * 设置检查状态锁
     * 
     *
     * @param checking 检查状态锁
     * @return 设置后的检查状态锁
     */
    public static boolean setChecking(boolean checking) {
        AppUpdateChecker.checking = checking;
        return checking;
    }

    /**
     * 设置最后更新进度的时间
     * 
     *
     * @param time 时间戳
     * @return 设置后的时间戳
     */
    public static long setLastProgressTime(long time) {
        return lastProgressTime = time;
    }

    /**
     * 安装APK文件
     * <p>
     * 启动系统安装界面。
     * 
     *
     * @param filename APK文件路径
     */
    public final void installApp(String filename) {
        AppUtils.installApp(filename);
    }
}
