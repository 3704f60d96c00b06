/*
 * Checks a server for a newer app version, asks the user, downloads the APK to external storage
 * and starts its install. Everything is static: the calling activity, a busy flag, the notice mode
 * and the version details from the last response. One shared instance is the HTTP callback for
 * both the version request and the file download. Automatic checks are skipped for 24 hours after
 * a server response and for a version the user declined; passing isNoticeLatest as true bypasses
 * both rules.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DownloadDialog;
import cn.soltera.app.android.marshmallow_home.wiget.UpdateConfirmDialog;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateUtils implements HttpUtils.HttpCallback {
    public static String TAG = "AppUpdateUtils";

    private static AppCompatActivity context;
    private static String apkDir = Environment.getExternalStorageDirectory().getPath() + "/marshmallow_home/apk";
    private static String apkFilename = apkDir + "/marshmallow_home.apk";
    /**
     * True from the start of a check until the response arrives, then true again while the update
     * dialog or download is active; cleared when the user declines or the download completes.
     */
    private static boolean lock = false;
    /**
     * Copied from isNoticeLatest; when true, failure dialogs are shown and a declined version is
     * still offered.
     */
    private static boolean forceNotice;

    /**
     * Tags passed with each request; the callbacks here do not branch on them.
     */
    private static int flagCheck = 1;
    private static int flagDownload = 2;

    private static SPUtils spUtils;

    public static void check(AppCompatActivity activity, boolean isNoticeLatest) {
        if (lock) {
            Log.e(TAG, "check: lock=" + lock);
            return;
        }

        if (!isNoticeLatest && isChecked()) {
            Log.i(TAG, "check: isLastChecked.");
            return;
        }

        // Stored so dialogs opened later from the HTTP callbacks have an activity to attach to.
        context = activity;
        forceNotice = isNoticeLatest;
        lock = true;
        String url = ServerUrls.getAppUpdateUrl();
        Log.i(TAG, "check=" + url);
        new HttpUtils(instance).get(url, flagCheck);
    }

    /**
     * Filled by onHttpSuccess; fileSize is later compared with the downloaded byte count to decide
     * whether to install.
     */
    static long fileSize;
    static String fileUrl;
    static String version;
    static String changelog;

    private static void showVersion(String version, long size, String changelog) {
        // Held while the dialog is open and during any download, so a second check cannot start
        // meanwhile.
        lock = true;
        UpdateConfirmDialog dialog = new UpdateConfirmDialog(context);
        dialog.setListener(new UpdateConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive() {
                Log.e(TAG, "showVersion:onPositiveClick: url=" + fileUrl + ",filename=" + apkFilename);
                // The target directory must exist before the download writes apkFilename.
                File file = new File(apkDir);
                if (!file.exists())
                    file.mkdirs();
                new HttpUtils(instance).download(fileUrl, flagDownload, apkFilename);
                dialog.dismiss();
            }

            @Override
            public void onNegative() {
                // Declining releases the lock and records the version so automatic checks stop
                // offering it.
                lock = false;
                setIgnore(version);
                dialog.dismiss();
            }
        });
        dialog.setMessage(changelog)
                .setHideCancel(false)
                .setSize(size).setVersion(version)
                .show();
    }

    private static void showFail() {
        // Background checks fail silently.
        if (!forceNotice) {
            Log.w(TAG, "showFail: forceNotice=" + forceNotice);
            return;
        }

        new CommonDialog(context)
                .setMessage(context.getString(R.string.update_fail_message))
                .setTitle(context.getString(R.string.update_fail_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * Shown regardless of forceNotice.
     */
    private static void downloadFail() {
        new CommonDialog(context)
                .setMessage(context.getString(R.string.update_download_fail_message))
                .setTitle(context.getString(R.string.update_download_fail_title))
                .setSingleButton(true)
                .show();
    }

    /**
     * Lazily opens the "app_update" store that holds ignore_version and last_check.
     */
    public static SPUtils getSPUtils() {
        if (spUtils == null)
            spUtils = SPUtils.getInstance("app_update");
        return spUtils;
    }

    public static boolean isIgnore(String version) {
        // The default "" means no version is ignored until one is declined.
        return getSPUtils().getString("ignore_version", "").equals(version);
    }

    public static void setIgnore(String version) {
        Log.e(TAG, "setIgnore: version=" + version);
        getSPUtils().put("ignore_version", version);
    }

    public static void setLastCheck() {
        getSPUtils().put("last_check", System.currentTimeMillis());
    }

    public static boolean isChecked() {
        long last = getSPUtils().getLong("last_check", 0);

        // The window is 86,400,000 ms: a check stamped at time T counts as done until T +
        // 86,400,000; with no stamp (0) this is false.
        return System.currentTimeMillis() < last + 1000 * 60 * 60 * 24;
    }

    private static AppUpdateUtils instance = new AppUpdateUtils();

    @Override
    public boolean onHttpResponse(final HttpUtils.HttpRequest request, final byte[] data, final long bytes, final long total, final boolean completed) {
        Log.i(TAG, "onHttpResponse: flag=" + request.getFlag() + " URL=" + request.getUrl() + " bytes=" + bytes + " total=" + total + " completed=" + completed);
        // Dialogs must be changed on the main thread.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created on the first progress callback and reused until completion.
                if (progressDialog == null)
                    progressDialog = new DownloadDialog(context);
                progressDialog.setDownloaded(total)
                        .setTotal(fileSize)
                        .show();

                if (completed) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    // Installs only when the final count equals the server size; e.g. size
                    // 1,048,576 with 1,048,000 received shows the download failure dialog.
                    if (total == fileSize) {
                        installApp();
                    } else {
                        downloadFail();
                    }
                    lock = false;
                }
            }
        });
        return true;
    }

    private DownloadDialog progressDialog;

    @Override
    public boolean onHttpSuccess(HttpUtils.HttpRequest request, Object data) {
        Log.i(TAG, "onHttpSuccess:" + data);
        // The lock is released and the check time stamped before parsing, so even an error
        // response suppresses automatic checks for 24 hours.
        lock = false;
        setLastCheck();
        try {
            JSONObject json = new JSONObject(data.toString());
            if (json.getInt("code") != 200) {
                showFail();
                return false;
            }
            JSONObject jsonData = json.getJSONObject("data");
            version = jsonData.getString("version");
            fileSize = jsonData.getLong("size");
            // changelog is optional; when it is missing, a default string is used.
            try {
                changelog = jsonData.getString("changelog");
            } catch (JSONException e) {
                changelog = context.getString(R.string.update_changelog_default);
            }
            fileUrl = jsonData.getString("url");
            Log.e(TAG, "onHttpSuccess:version=" + version + ",size=" + fileSize);
            // An ignored version is suppressed only for automatic checks.
            if (isIgnore(version) && !forceNotice)
                Log.w(TAG, "version is ignore.");
            else
                showVersion(version, fileSize, changelog);

        } catch (JSONException e) {
            showFail();
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onHttpFailure(HttpUtils.HttpRequest request, Exception e) {
        // Releases the lock without stamping the check time, so the next automatic check retries.
        lock = false;
        e.printStackTrace();
        showFail();
        return true;
    }

    @Override
    public boolean onHttpPrepare(HttpUtils.HttpRequest request) {
        return true;
    }

    private void installApp() {
        Log.w(TAG, "installApp:" + apkFilename);
        AppUtils.installApp(apkFilename);
    }
}
