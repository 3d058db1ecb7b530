package cn.nt.lib.analytics;

import android.util.Log;

/**
 * 内部日志工具类
 */
public class Logger {
    /**
     * Off by default. While it is false, debug and error print nothing.
     */
    public static boolean DEBUG = false;

    /**
     * 打印信息
     */
    public static void debug(String msg) {
        if (DEBUG) {
            Log.d("NTAnalytics", msg);
        }
    }

    /**
     * 打印异常
     */
    public static void error(String msg, Throwable throwable) {
        if (DEBUG) {
            Log.e("NTAnalytics", msg, throwable);
        }
    }

}
