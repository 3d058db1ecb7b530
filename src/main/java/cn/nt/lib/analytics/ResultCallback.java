package cn.nt.lib.analytics;

/**
 * Gets either the parsed response to a request or a failure message.
 */
public interface ResultCallback<T> {

    void onResult(T result);

    void cacheReportNetworkFailure(String message);
}
