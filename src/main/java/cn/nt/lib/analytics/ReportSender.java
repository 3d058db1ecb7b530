/*
 * Uploads log entries to a log-store service in two HTTP steps. upload first requests temporary
 * STS credentials and saves them in AnalyticsPrefs. post then signs the JSON body with those
 * credentials and sends it to the store chosen by the debug flag. send wraps one entry for upload,
 * cache appends an entry to a JSON payload kept in preferences, and flush empties that payload and
 * uploads its entries without a callback. A failure in either step goes through fail, which caches
 * the batch again and passes the message on, so a later flush retries it.
 */
package cn.nt.lib.analytics;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 阿里云日志上报（先获取STS临时凭证，再签名上传）
 */
public class ReportSender {

    /**
     * 日志库名称
     */
    public final String logStore;

    /**
     * Debug mode writes to a separate store, which also changes the resource path that post signs.
     */
    public ReportSender(boolean debug) {
        logStore = debug ? "nt_analytics_debug" : "nt_analytics";
    }

    /**
     * 上报单条日志
     *
     * @param entry    日志
     * @param callBack 请求回调
     */
    public void send(LogEntry entry, ResultCallback<AnalyticsCommonBean> callBack) {
        List<LogEntry> entries = new ArrayList<>();
        entries.add(entry);
        upload(entries, callBack);
    }

    /**
     * 缓存日志，下次进入前台时上报
     *
     * @param entry 日志
     */
    public void cache(LogEntry entry) {
        // The whole stored payload is read and rewritten on every call. A missing or unparsable
        // value gives null, and a new empty list is started.
        LogPayload payload = CommonUtils.fromJson(AnalyticsPrefs.getInstance().getSlsLog(), LogPayload.class);
        if (payload == null || payload.entries == null) {
            payload = new LogPayload();
            payload.setEntries(new ArrayList<LogEntry>());
        }
        payload.entries.add(entry);
        AnalyticsPrefs.getInstance().setSlsLog(CommonUtils.toJson(payload));
    }

    /**
     * 上报缓存的日志
     */
    public void flush() {
        LogPayload payload = CommonUtils.fromJson(AnalyticsPrefs.getInstance().getSlsLog(), LogPayload.class);
        if (payload != null && payload.entries != null && !payload.entries.isEmpty()) {
            // The stored payload is cleared before the upload starts. If the upload fails, fail
            // caches the entries again, so they are not dropped.
            AnalyticsPrefs.getInstance().setSlsLog("");
            upload(payload.entries, null);
        }
    }

    /**
     * 获取STS临时凭证后上传日志
     *
     * @param entries  日志
     * @param callBack 请求回调，可为空
     */
    public void upload(final List<LogEntry> entries, final ResultCallback<AnalyticsCommonBean> callBack) {
        Request request = new Request.Builder().url("https://mapi.stats.example/report/sts/")
                .headers(CommonUtils.buildHeaders())
                .post(RequestBody.create(HttpClient.JSON_MEDIA_TYPE, "{}"))
                .build();
        HttpClient.send(request, StsResponse.class, new ResultCallback<StsResponse>() {
            @Override
            public void onResult(StsResponse result) {
                // A null response or missing data counts as a failure, and the batch goes back to
                // the cache.
                if (result == null || result.getData() == null) {
                    fail(entries, callBack, "sts failed: " + result);
                    return;
                }
                AnalyticsPrefs prefs = AnalyticsPrefs.getInstance();
                prefs.editor.putString("NT_ANALYTICS_accessKeyId", result.getData().getAccessKeyId());
                prefs.editor.putString("NT_ANALYTICS_accessKeySecret", result.getData().getAccessKeySecret());
                prefs.editor.putString("NT_ANALYTICS_securityToken", result.getData().getSecurityToken());
                // commit writes the credentials synchronously before post runs, and post reads
                // them back from AnalyticsPrefs.
                prefs.editor.commit();
                post(entries, callBack);
            }

            @Override
            public void cacheReportNetworkFailure(String message) {
                fail(entries, callBack, message);
            }
        });
    }

    /**
     * 用临时凭证签名并上传日志
     */
    private void post(final List<LogEntry> entries, final ResultCallback<AnalyticsCommonBean> callBack) {
        try {
            LogPayload payload = new LogPayload();
            payload.setEntries(entries);
            String body = CommonUtils.toJson(payload);
            String path = "/logstores/" + logStore + "/shards/lb";
            // The MD5 of this exact body string goes both into a header and into the signed text,
            // so the body must not change after this point.
            String contentMd5 = CommonUtils.md5(body);
            // Locale.US keeps day and month names in English on any device, and the GMT time zone
            // matches the literal GMT suffix.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());

            AnalyticsPrefs prefs = AnalyticsPrefs.getInstance();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(prefs.getAccessKeySecret().getBytes("UTF-8"), "HmacSHA1"));
            // The string to sign is the method, body MD5, content type, date, the token header as
            // lowercase name:value, and the resource path, each on its own line. With debug on,
            // the path is /logstores/nt_analytics_debug/shards/lb. The headers below carry the
            // same MD5, date and token values.
            String content = "POST\n" + contentMd5 + "\napplication/json\n" + date
                    + "\nx-acs-security-token:" + prefs.getSecurityToken() + "\n" + path;
            // NO_WRAP keeps the Base64 signature on one line so it fits in the Authorization
            // header.
            String signature = Base64.encodeToString(mac.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);

            Request request = new Request.Builder().url("https://sls.stats.example" + path)
                    .header("Content-MD5", contentMd5)
                    .header("Date", date)
                    .header("x-acs-security-token", prefs.getSecurityToken())
                    .header("Authorization", "LOG " + prefs.getAccessKeyId() + ":" + signature)
                    .post(RequestBody.create(HttpClient.JSON_MEDIA_TYPE, body))
                    .build();
            Logger.debug(request.toString() + "\n" + body);
            HttpClient.send(request, AnalyticsCommonBean.class, new ResultCallback<AnalyticsCommonBean>() {
                @Override
                public void onResult(AnalyticsCommonBean result) {
                    // A successful upload only notifies the caller and leaves the cache as it is.
                    if (callBack != null) {
                        callBack.onResult(result);
                    }
                }

                @Override
                public void cacheReportNetworkFailure(String message) {
                    fail(entries, callBack, message);
                }
            });
        } catch (Exception e) {
            // Any exception while building or signing the request sends the batch back to the
            // cache.
            fail(entries, callBack, e.getMessage());
        }
    }

    /**
     * 上传失败：缓存日志并通知回调
     */
    private void fail(List<LogEntry> entries, ResultCallback<AnalyticsCommonBean> callBack, String message) {
        // Each entry goes through cache, which reads and rewrites the stored payload once per
        // entry.
        for (LogEntry entry : entries) {
            cache(entry);
        }
        // The callback is optional; flush passes null.
        if (callBack != null) {
            callBack.cacheReportNetworkFailure(message);
        }
    }
}
