package cn.soltera.app.android.marshmallow_home.util;

import android.util.Log;

import cn.soltera.app.android.marshmallow_home.MyApplication;

import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one OkHttp call per request and reports the result through HttpCallback. Use one instance
 * per request in flight: the callbacks read the httpRequest field when they run, so a second call
 * before the first finishes makes the first call's callbacks report the second request.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private HttpCallback callback;
    private HttpRequest httpRequest;
    Handshake handshake;

    public final static int RESPONSE_CONTENT_TYPE_BYTE = 1;
    public final static int RESPONSE_CONTENT_TYPE_TEXT = 2;
    public final static int RESPONSE_CONTENT_TYPE_JSON = 3;
    public final static int RESPONSE_CONTENT_TYPE_FILE = 4;

    public HttpUtils(HttpCallback callback) {
        this.callback = callback;
    }

    /**
     * The flag is not sent to the server; it comes back unchanged in HttpRequest so the caller can
     * tell its responses apart.
     */
    public void get(String url, int flag, int contentType) {
        httpRequest = new HttpRequest(url, flag, contentType);

        Request.Builder requestBuilder = new Request.Builder().get().url(url);
        submit(requestBuilder);
    }

    public void get(String url, int flag) {
        get(url, flag, RESPONSE_CONTENT_TYPE_JSON);
    }

    /**
     * Writes the response body to filename and reports progress through onHttpResponse, not
     * onHttpSuccess.
     */
    public void download(String url, int flag, String filename) {
        httpRequest = new HttpRequest(url, flag, RESPONSE_CONTENT_TYPE_FILE, filename);

        Request.Builder requestBuilder = new Request.Builder().get().url(url);
        submit(requestBuilder);
    }


    public void post(String url, Map<String, String> params, int flag, int contentType) {

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        httpRequest = new HttpRequest(url, flag, contentType);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build());
        submit(requestBuilder);
    }

    public void post(String url, Map<String, String> params, int flag) {
        post(url, params, flag, RESPONSE_CONTENT_TYPE_JSON);
    }

    public void post(String url, int flag) {
        post(url, (Map) null, flag);
    }

    /**
     * A null charset falls back to utf-8. An unknown charset is reported through onHttpFailure,
     * and submit is never reached, so onHttpPrepare is not called for that request.
     */
    public void post(String url, String content, String mediaType, String charset, int flag, int contentType) {
        if (charset == null) {
            charset = "utf-8";
        }

        httpRequest = new HttpRequest(url, flag, contentType);

        try {
            RequestBody body = RequestBody.create(content.getBytes(charset),
                    MediaType.get(mediaType));
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .post(body);
            submit(requestBuilder);
        } catch (final UnsupportedEncodingException e) {
            Log.e(TAG, "charset=" + charset + "content=" + content);

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onHttpFailure(httpRequest, e);
                }
            });
        }
    }

    public void post(String url, String content, int flag) {
        post(url, content, "application/json; charset=utf-8", "utf-8", flag, RESPONSE_CONTENT_TYPE_JSON);
    }

    public void post(String url, String[] params, long value) {

    }

    public void postForm(String url, long value) {

    }

    /**
     * With no network, the only callback is onHttpFailure with a bare IOException, and no request
     * is built or sent.
     */
    void submit(Request.Builder requestBuilder) {
        if (!NetworkUtils.isConnected()) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onHttpFailure(httpRequest, new IOException());
                }
            });
            return;
        }
        String lang = LanguageUtils.getAppContextLanguage().getLanguage();
        // Only "en" maps to en-US; every other app language sends zh-CN.
        if (lang.equals("en")) {
            requestBuilder.addHeader("Accept-Language", "en-US");
        } else {
            requestBuilder.addHeader("Accept-Language", "zh-CN");
        }

        Request request = requestBuilder.build();

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onHttpPrepare(httpRequest);
            }
        });

        // The old file is removed first because RandomAccessFile does not truncate. Without this,
        // a shorter new download would leave the old file's tail bytes after the new content.
        if (httpRequest.getContentType() == RESPONSE_CONTENT_TYPE_FILE && httpRequest.getFilename() != null) {
            File file = new File(httpRequest.getFilename());
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }

        // A new client is built for every call, but the cookie jar comes from the application, so
        // cookies carry over between calls.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.cookieJar(MyApplication.getInstance().cookieJar)
                .sslSocketFactory(TrustAllSsl.createSslSocketFactory(),
                (X509TrustManager) TrustAllSsl.getTrustManagers()[0])
                .hostnameVerifier(TrustAllSsl.getHostnameVerifier())
                .build()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {

                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onHttpFailure(httpRequest, e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body is handled by the requested content type whatever the HTTP
                        // status is. A type outside the four constants gets no callback after
                        // onHttpPrepare.
                        if (httpRequest.getContentType() == RESPONSE_CONTENT_TYPE_JSON) {
                            try {
                                final JSONObject jsonObject = new JSONObject(response.body().string());
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onHttpSuccess(httpRequest, jsonObject);
                                    }
                                });
                            } catch (final JSONException e) {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onHttpFailure(httpRequest, e);
                                    }
                                });
                            }
                        } else if (httpRequest.getContentType() == RESPONSE_CONTENT_TYPE_TEXT) {
                            // The whole body is read on the OkHttp thread; only the delivery
                            // happens on the UI thread.
                            final String content = response.body().string();
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onHttpSuccess(httpRequest, content);
                                }
                            });
                        } else if (httpRequest.getContentType() == RESPONSE_CONTENT_TYPE_BYTE) {
                            Log.i(TAG, "onResponse: flag=" + httpRequest.getFlag() + " URL=" + httpRequest.getUrl());

                            Log.i(TAG, "onResponse: Content-Type=" + response.header("Content-Type"));

                            final byte[] bytes = response.body().bytes();
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onHttpSuccess(httpRequest, bytes);
                                }
                            });
                        } else if (httpRequest.getContentType() == RESPONSE_CONTENT_TYPE_FILE) {
                            Log.i(TAG, "onResponse: flag=" + httpRequest.getFlag() + " URL=" + httpRequest.getUrl());

                            Log.i(TAG, "onResponse: Content-Type=" + response.header("Content-Type")
                                    + ", Content-Length=" + response.header("Content-Length"));

                            // Unlike the other branches, download progress is reported on the
                            // OkHttp background thread, not the UI thread.
                            InputStream inputStream = null;
                            BufferedInputStream bis = null;
                            RandomAccessFile raf = null;
                            long total = 0;

                            try {

                                //通过response获取字节流形式的返回报文
                                final byte[] buffer = new byte[4096];
                                int len = 0;
                                inputStream = response.body().byteStream();

                                //创建带缓冲区的字节输入流
                                bis = new BufferedInputStream(inputStream);

                                //创建随机流实例对象，用于缓冲区读写资源文件
                                File file = new File(httpRequest.filename);
                                // "rwd" writes each chunk's content to storage synchronously
                                // before write returns.
                                raf = new RandomAccessFile(file, "rwd");

                                //4、循环读取保存本地
                                while ((len = bis.read(buffer)) != -1) {
                                    //把资源文件写入本地
                                    raf.write(buffer, 0, len);

                                    // total counts all bytes written so far. For example, a
                                    // 10000-byte body read as 4096, 4096 and 1808 gives totals of
                                    // 4096, 8192 and 10000.
                                    total += len;
                                    final long finalTotal = total;
                                    final int finalLen = len;

                                    //5、更新UI。下载进度进行实时更新
                                    final byte[] finalBuffer = buffer;
                                    callback.onHttpResponse(httpRequest, finalBuffer, finalLen, finalTotal, false);
                                }

                                //6、下载完成,更新UI，下载完成。
                                callback.onHttpResponse(httpRequest, null, 0, total, true);

                            } catch (final Exception e) {
                                // 下载失败时以长度 -1 通知结束
                                e.printStackTrace();
                                // A null filename also ends here, because new File(null) throws
                                // NullPointerException. The final call always has done set to
                                // true; length 0 means success and -1 means failure, with total
                                // holding the bytes written before the error.
                                callback.onHttpResponse(httpRequest, null, -1, total, true);
                            } finally {
                                //7、关闭流
                                try {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                    if (bis != null) {
                                        bis.close();
                                    }
                                    if (raf != null) {
                                        raf.close();
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Describes one request; filename is set only by download.
     */
    public class HttpRequest {
        private int flag;
        private int contentType;
        private String url = null;
        private String filename = null;

        HttpRequest(String url, int flag, int type) {
            this.url = url;
            this.flag = flag;
            this.contentType = type;
        }

        HttpRequest(String url, int flag, int type, String filename) {
            this(url, flag, type);
            this.filename = filename;
        }


        public int getFlag() {
            return flag;
        }

        public String getUrl() {
            return url;
        }

        public int getContentType() {
            return contentType;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * The boolean return values are never read by HttpUtils.
     */
    public interface HttpCallback {
        boolean onHttpPrepare(HttpRequest request);

        boolean onHttpSuccess(HttpRequest request, Object obj);

        boolean onHttpFailure(HttpRequest request, Exception e);

        boolean onHttpResponse(HttpRequest request, byte[] buffer, long length, long total, boolean done);
    }

    /**
     * Wraps a response body and counts the bytes read through it.
     */
    public class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody) {
            this.responseBody = responseBody;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and cached, so repeated source() calls share one
            // stream and one running count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // The -1 returned at end of stream is not added to the count.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                    return bytesRead;
                }
            };
        }
    }
}
