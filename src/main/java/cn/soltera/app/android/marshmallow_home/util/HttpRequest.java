package cn.soltera.app.android.marshmallow_home.util;

import cn.soltera.app.android.marshmallow_home.MyApplication;

import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous HTTP requests to the cloud API (URLs from ServerUrls) and the other web services.
 * The session cookie is kept by MyApplication.cookieJar; JSON answers are the {code,msg,data} envelope and
 * are handed over as a JSONObject. Results reach the callback on the UI thread; download progress
 * (onHttpResponse) is reported from the network thread.
 */
public class HttpRequest {

    /**
     * responseType values: onHttpSuccess receives a byte[], String or JSONObject. FILE answers go
     * through onHttpResponse instead.
     */
    public static final int RESPONSE_TYPE_BYTE = 1;
    public static final int RESPONSE_TYPE_TEXT = 2;
    public static final int RESPONSE_TYPE_JSON = 3;
    public static final int RESPONSE_TYPE_FILE = 4;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FILE_MEDIA_TYPE = MediaType.get("application/octet-stream");

    /**
     * Created once and shared by every HttpRequest, so all requests use the same cookie jar and
     * connection pool.
     */
    private static OkHttpClient client;

    private final HttpCallback callback;
    /**
     * Insertion order is kept; adding the same name again replaces its value here.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * The callbacks of a request. Both the RequestInfo and the HttpTask forms may be overridden; the task
     * forms are the ones called and by default hand over to the RequestInfo forms.
     */
    public interface HttpCallback {
        /**
         * This class ignores every return value. The task forms cast so as to select the
         * RequestInfo overloads; without the casts they would call themselves.
         */
        default boolean onHttpPrepare(RequestInfo requestInfo) {
            return true;
        }

        default boolean onHttpResponse(RequestInfo requestInfo, byte[] data, long bytesRead, long totalBytes, boolean completed) {
            return true;
        }

        default boolean onHttpSuccess(RequestInfo requestInfo, Object result) {
            return true;
        }

        default boolean onHttpFailure(RequestInfo requestInfo, Exception e) {
            return true;
        }

        default boolean onHttpPrepare(HttpTask task) {
            return onHttpPrepare((RequestInfo) task);
        }

        default boolean onHttpResponse(HttpTask task, byte[] data, long bytesRead, long totalBytes, boolean completed) {
            return onHttpResponse((RequestInfo) task, data, bytesRead, totalBytes, completed);
        }

        default boolean onHttpSuccess(HttpTask task, Object result) {
            return onHttpSuccess((RequestInfo) task, result);
        }

        default boolean onHttpFailure(HttpTask task, Exception e) {
            return onHttpFailure((RequestInfo) task, e);
        }
    }

    public interface HttpListener extends HttpCallback {
    }

    /**
     * What the caller asked for: its request code (echoed back) and the kind of answer.
     */
    public static class RequestInfo {
        private final int requestCode;
        private final int responseType;

        public RequestInfo(int requestCode, int responseType) {
            this.requestCode = requestCode;
            this.responseType = responseType;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResponseType() {
            return responseType;
        }
    }

    /**
     * One request in flight.
     */
    public static class HttpTask extends RequestInfo {
        private final String url;
        private final String filePath;

        public HttpTask(String url, int requestCode, int responseType, String filePath) {
            super(requestCode, responseType);
            this.url = url;
            this.filePath = filePath;
        }

        public String getUrl() {
            return url;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    public HttpRequest(HttpCallback callback) {
        this.callback = callback;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequest setReferer(String referer) {
        return addHeader("Referer", referer);
    }

    public void get(String url, int requestCode) {
        get(url, requestCode, RESPONSE_TYPE_JSON);
    }

    public void get(String url, int requestCode, int responseType) {
        submit(new HttpTask(url, requestCode, responseType, null), new Request.Builder().get().url(url));
    }

    public void post(String url, int requestCode) {
        // The cast picks the form overload; null params send an empty form.
        post(url, (Map<String, String>) null, requestCode);
    }

    public void post(String url, Map<String, String> params, int requestCode) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        submit(new HttpTask(url, requestCode, RESPONSE_TYPE_JSON, null),
                new Request.Builder().url(url).post(bodyBuilder.build()));
    }

    public void post(String url, String json, int requestCode) {
        postJson(url, json, requestCode, RESPONSE_TYPE_JSON);
    }

    public void postJson(String url, String json, int requestCode, int responseType) {
        submit(new HttpTask(url, requestCode, responseType, null),
                new Request.Builder().url(url).post(RequestBody.create(json, JSON_MEDIA_TYPE)));
    }

    public void put(String url, int requestCode) {
        // OkHttp needs a body for PUT, so an empty form is sent.
        submit(new HttpTask(url, requestCode, RESPONSE_TYPE_JSON, null),
                new Request.Builder().url(url).put(new FormBody.Builder().build()));
    }

    public void delete(String url, int requestCode) {
        submit(new HttpTask(url, requestCode, RESPONSE_TYPE_JSON, null), new Request.Builder().url(url).delete());
    }

    public void upload(String url, List<File> files, Map<String, String> params, int requestCode) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // Every file is sent under the part name "file"; files must not be null.
        for (File file : files) {
            bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(file, FILE_MEDIA_TYPE));
        }
        submit(new HttpTask(url, requestCode, RESPONSE_TYPE_JSON, null),
                new Request.Builder().url(url).post(bodyBuilder.build()));
    }

    public void download(String url, int requestCode, String filePath) {
        submit(new HttpTask(url, requestCode, RESPONSE_TYPE_FILE, filePath), new Request.Builder().get().url(url));
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(MyApplication.cookieJar)
                    .sslSocketFactory(TrustAllSsl.createSslSocketFactory(),
                            (X509TrustManager) TrustAllSsl.getTrustManagers()[0])
                    .hostnameVerifier(TrustAllSsl.getHostnameVerifier())
                    .build();
        }
        return client;
    }

    private void submit(HttpTask task, Request.Builder requestBuilder) {
        // Without a network only onHttpFailure is called, on the UI thread; onHttpPrepare is
        // skipped.
        if (!NetworkUtils.isConnected()) {
            ThreadUtils.runOnUiThread(() -> callback.onHttpFailure(task, new IOException("network is not connected")));
            return;
        }
        String lang = LanguageUtils.getAppContextLanguage().getLanguage();
        // Any language other than "en" is sent as zh-CN. addHeader appends, so a caller's own
        // Accept-Language is sent as a second value.
        requestBuilder.addHeader("Accept-Language", lang.equals("en") ? "en-US" : "zh-CN");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        Request request = requestBuilder.build();

        // Prepare is posted and its result ignored. The call goes out anyway and may start before
        // onHttpPrepare runs.
        ThreadUtils.runOnUiThread(() -> callback.onHttpPrepare(task));

        // The old file is deleted because saveFile writes from the start without truncating, so a
        // longer old file would keep its tail.
        if (task.getResponseType() == RESPONSE_TYPE_FILE) {
            File file = new File(task.getFilePath());
            if (file.isFile()) {
                file.delete();
            }
        }

        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Downloads never get onHttpFailure; their end is reported by onHttpResponse on
                // the network thread.
                if (task.getResponseType() == RESPONSE_TYPE_FILE) {
                    // a failed download ends with length -1
                    callback.onHttpResponse(task, null, -1, 0, true);
                    return;
                }
                ThreadUtils.runOnUiThread(() -> callback.onHttpFailure(task, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    handleResponse(task, response);
                } finally {
                    // Every branch has read the body by now, so closing here frees the connection
                    // after use.
                    response.close();
                }
            }
        });
    }

    private void handleResponse(HttpTask task, Response response) {
        try {
            switch (task.getResponseType()) {
                case RESPONSE_TYPE_JSON: {
                    // The HTTP status is not checked for JSON, text or bytes. An error page that
                    // is not JSON ends in onHttpFailure.
                    JSONObject result = new JSONObject(response.body().string());
                    ThreadUtils.runOnUiThread(() -> callback.onHttpSuccess(task, result));
                    break;
                }
                case RESPONSE_TYPE_TEXT: {
                    String result = response.body().string();
                    ThreadUtils.runOnUiThread(() -> callback.onHttpSuccess(task, result));
                    break;
                }
                case RESPONSE_TYPE_BYTE: {
                    byte[] result = response.body().bytes();
                    ThreadUtils.runOnUiThread(() -> callback.onHttpSuccess(task, result));
                    break;
                }
                case RESPONSE_TYPE_FILE:
                    if (!response.isSuccessful()) {
                        // a failed download ends with length -1
                        callback.onHttpResponse(task, null, -1, 0, true);
                        break;
                    }
                    saveFile(task, response);
                    break;
                default:
                    break;
            }
        } catch (IOException | JSONException e) {
            ThreadUtils.runOnUiThread(() -> callback.onHttpFailure(task, e));
        }
    }

    // Writes the body to the task's file, reporting the bytes written so far; the last call has completed=true.
    private void saveFile(HttpTask task, Response response) {
        long total = 0;
        // The same buffer goes to every progress call and is overwritten by the next read, so a
        // listener must copy what it keeps.
        byte[] buffer = new byte[4096];
        try (InputStream in = response.body().byteStream();
             RandomAccessFile out = new RandomAccessFile(new File(task.getFilePath()), "rwd")) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
                // bytesRead is this chunk and totalBytes the sum so far, not the body length. With
                // 10000 bytes in full reads the calls give 4096/4096, 4096/8192, 1808/10000, then
                // null/0/10000 completed.
                callback.onHttpResponse(task, buffer, len, total, false);
            }
            callback.onHttpResponse(task, null, 0, total, true);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read or write error the final call carries -1 and the bytes written before the
            // error.
            callback.onHttpResponse(task, null, -1, total, true);
        }
    }
}
