/*
 * Crash listener installed by AnalyticsSession on first start. It rewrites the session's current
 * report as a "crash" event timed from the session start to the crash, and caches it rather than
 * sending it, so a later sendReport uploads it.
 */
package cn.nt.lib.analytics;

/**
 * 出错捕获监听
 */
public class CrashHandler implements CrashListener {

    public final AnalyticsSession owner;

    public CrashHandler(AnalyticsSession session) {
        owner = session;
    }

    @Override
    public void onCrash(Thread t, Throwable e) {
        Logger.debug("save crash");

        //保存Crash
        long crashTime = System.currentTimeMillis() / 1000;

        //获取session
        EventRecord currReport = owner.currentReport;
        if (currReport != null) {
            currReport.setBehavior("crash");
            currReport.setTimeBefore(owner.sessionStartTime + "");
            currReport.setTimeHappen(crashTime + "");
        } else {
            owner.currentReport = CommonUtils.buildReport("crash", owner.sessionStartTime, crashTime);
        }

        // Cached instead of sent, leaving the upload to the next sendReport with network
        // available.
        owner.cacheReport(owner.currentReport);
    }
}
