package cn.nt.lib.analytics;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 请求回调
 */
public final class HttpCallback implements Callback {

    public final ResultCallback callback;
    public final Class responseType;

    public HttpCallback(ResultCallback callback, Class responseType) {
        this.callback = callback;
        this.responseType = responseType;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Logger.debug("send message succeed:" + e.getMessage());
        try {
            if (callback != null) {
                callback.cacheReportNetworkFailure(e.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        Logger.debug("send message succeed:" + response);
        try {
            if (response.body() != null && response.isSuccessful()) {
                String body = response.body().string();
                Logger.debug("send message succeed:" + body);
                // The cast relies on responseType being AnalyticsCommonBean or a subclass of it,
                // which the bound on HttpClient.send ensures.
                AnalyticsCommonBean result = (AnalyticsCommonBean) CommonUtils.fromJson(body, responseType);
                if (callback != null) {
                    callback.onResult(result);
                }
            } else {
                response.close();
                if (callback != null) {
                    callback.cacheReportNetworkFailure(response.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
