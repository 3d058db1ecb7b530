/*
 * Puts a crash listener in front of the previous default uncaught-exception handler: install saves
 * that handler and registers this singleton, after which each uncaught throwable goes first to
 * listener and then to the saved handler.
 */
package cn.nt.lib.analytics;

public class CrashCatcher implements Thread.UncaughtExceptionHandler {
    public CrashListener listener;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public static CrashCatcher instance;

    public static CrashCatcher getInstance() {
        if (instance == null) {
            synchronized (CrashCatcher.class) {
                if (instance == null) {
                    instance = new CrashCatcher();
                }
            }
        }
        return instance;
    }

    public void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The listener is skipped when unset, but forwarding still happens.
        if (ex != null && listener != null) {
            listener.onCrash(thread, ex);
        }
        defaultHandler.uncaughtException(thread, ex);
    }
}
