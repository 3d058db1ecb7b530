package cn.nt.lib.analytics;

public class CrashHandler2 implements Thread.UncaughtExceptionHandler {
    public CrashListener listener;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public static CrashHandler2 instance;

    public static CrashHandler2 getInstance() {
        if (instance == null) {
            synchronized (CrashHandler2.class) {
                if (instance == null) {
                    instance = new CrashHandler2();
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
        if (ex != null && listener != null) {
            listener.onCrash(thread, ex);
        }
        defaultHandler.uncaughtException(thread, ex);
    }
}
