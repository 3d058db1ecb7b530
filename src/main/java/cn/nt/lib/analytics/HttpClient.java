/*
 * Builds JSON POST requests from an EventRecord and sends them asynchronously through one shared
 * OkHttpClient, with the outcome reported through HttpCallback. Callers build a request with
 * buildRequest and pass it to send. buildRequest returns null for a null or empty url, and send
 * does nothing with a null request, so in that case no callback ever fires. isNetworkAvailable
 * checks the active network through CommonUtils.appContext.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpClient {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static OkHttpClient client;


    /**
     * The client is built once on first use, with 10-second connect, write and read timeouts;
     * every send then reuses it and its connection pool.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClient.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(10L, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS);
                    client = builder.build();
                }
            }
        }
        return client;
    }


    /**
     * 异步发送
     *
     * @param request      请求
     * @param respType     响应实体类型
     * @param callback     结果
     */
    public static <T extends AnalyticsCommonBean> void send(Request request, Class<T> respType, ResultCallback<T> callback) {
        if (request != null) {
            getClient().newCall(request)
                    .enqueue(new HttpCallback(callback, respType));
        }
    }


    /**
     * 构建请求
     *
     * @param url    请求路径
     * @param event  请求参数
     * @param tag    此请求标识
     * @param header 请求头
     * @return {@link Request}
     */
    public static Request buildRequest(String url, EventRecord event, Object tag, Headers header) {
        if (url == null || "".equals(url)) {
            return null;
        }
        if (null == event) {
            event = new EventRecord();
        }
        String json = CommonUtils.toJson(event);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);

        Request.Builder builder;
        // The tag is attached only when it is non-null, and a caller can later get it back from
        // the request through Request.tag().
        if (tag != null) {
            builder = new Request.Builder()
                    .url(url)
                    .post(body)
                    .tag(tag);
        } else {
            builder = new Request.Builder()
                    .url(url)
                    .post(body);
        }
        if (header != null) {
            // headers() replaces every header already on the builder with the given set; it does
            // not add to them.
            builder.headers(header);
        }
        Request request = builder.build();
        Logger.debug(request.toString() + "\n" + json);
        return request;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) CommonUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // Returns false when the system service is unavailable or when no network is active.
        return null != networkInfo && networkInfo.isAvailable();
    }
}
