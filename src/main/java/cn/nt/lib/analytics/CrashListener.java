package cn.nt.lib.analytics;

/**
 * Told of an uncaught exception before the previous handler runs.
 */
public interface CrashListener {

    void onCrash(Thread thread, Throwable ex);
}
