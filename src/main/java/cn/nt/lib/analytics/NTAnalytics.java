/*
 * Public entry point that stores configuration and starts collection. preInit stores the context,
 * marks the session initialized and registers lifecycle callbacks. init checks and stores appid,
 * app key and channel, then runs initDeviceInfo. The static fields hold user, event and login
 * values that reportSls packs into a LogEntry for ReportSender, while setUserId and clearUserId
 * update both preferences and the live current report.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

/**
 * 统计类（入口类）
 */
public class NTAnalytics {

    /**
     * These static fields are written through the instance setters below, so every NTAnalytics
     * instance shares them.
     */
    public static boolean updateTest = false;
    public static String UID;
    public static String eventId;
    public static Integer isLogin;

    /**
     * Read by CommonUtils.buildReport to decide whether the MAC address is looked up.
     */
    public static boolean deviceMac = false;

    public static boolean isUpdateTest() {
        return updateTest;
    }


    public static String getUID() {
        return UID;
    }

    public static String getEventId() {
        return eventId;
    }

    public static Integer getIsLogin() {
        return isLogin;
    }

    /**
     * 配置参数
     *
     * @param context 全局context
     * @param appid   应用ID
     * @param app_key 应用密钥
     * @param channel 统计渠道
     */
    public static void init(Context context, String appid, String app_key, String channel) {
        // Collection only starts when every argument passes checkInfo.
        if (checkInfo(context, appid, app_key, channel)) {
            startStatistics();
        }
    }

    /**
     * Sets the context and initialized flag before init, letting lifecycle events be recorded.
     * Because initialized is then true, initDeviceInfo skips a second callback registration.
     */
    public static void preInit(Context context) {
        if (context == null) {
            return;
        }
        CommonUtils.appContext = context;
        try {
            // Setting this changes how AnalyticsSession handles records that have no appid, and
            // stops initDeviceInfo from registering callbacks again.
            AnalyticsSession.getInstance().initialized = true;
            if (AnalyticsSession.getInstance().isApplicationContext()) {
                AnalyticsSession.getInstance().registerLifecycleCallback();
            } else {
                Logger.error("初始化失败，请在application中初始化", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置debug模式
     *
     * @param debug true 开启调试模式，false 关闭调试模式
     */
    public static void setDebug(boolean debug) {
        Logger.DEBUG = debug;
        AnalyticsSession.getInstance().debugMode = debug;
    }

    /**
     * 设置异常误差时间
     *
     * @param time 异常误差时间（秒）
     */
    public static void setErrorTime(int time) {
        // Minimum gap in seconds between two background events counted by
        // AnalyticsSession.onAppStop.
        ErrorConfig.errorTime = time;
    }

    public static void startStatistics() {
        try {
            AnalyticsSession.getInstance().initDeviceInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取统计版本号
     *
     * @return int
     */
    public static int getVersionCode() {
        // Also written as sdkVersion into every record built by CommonUtils.buildReport.
        return 110;
    }

    /**
     * 获取统计版本名
     *
     * @return String
     */
    public static String getVersionName() {
        return "1.1.0";
    }

    /**
     * 设置用户UserID
     *
     * @param uid uid
     */
    public static void setUserId(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Without appContext the preferences are not used, so the uid is neither stored nor
        // applied.
        if (CommonUtils.appContext == null) {
            return;
        }

        AnalyticsPrefs prefs = AnalyticsPrefs.getInstance();
        prefs.editor.putString("NT_ANALYTICS_USER_ID", uid);
        prefs.editor.commit();
        //处理之前未保存的数据
        EventRecord record = AnalyticsSession.getInstance().currentReport;
        if (record != null) {
            // Updating the live record means the next open, back or crash report carries this uid
            // without being rebuilt.
            record.setUid(uid);
        }
    }

    /**
     * 清空用户ID
     */
    public static void clearUserId() {
        if (CommonUtils.appContext == null) {
            return;
        }
        AnalyticsPrefs prefs = AnalyticsPrefs.getInstance();
        prefs.editor.putString("NT_ANALYTICS_USER_ID", "");
        prefs.editor.commit();
        //清除之前未保存的数据
        EventRecord record = AnalyticsSession.getInstance().currentReport;
        if (record != null) {
            record.setUid("");
        }
    }

    public static boolean checkInfo(Context context, String appid, String app_key, String channel) {
        if (context == null) {
            Logger.error("context is null", null);
            return false;
        }
        // The context is stored even if a later check fails.
        CommonUtils.appContext = context;

        if (TextUtils.isEmpty(appid)) {
            Logger.error("appid is empty", null);
            return false;
        }
        if (TextUtils.isEmpty(app_key)) {
            Logger.error("appKey is empty", null);
            return false;
        }
        if (TextUtils.isEmpty(channel)) {
            Logger.error("channel is empty", null);
            return false;
        }
        // All three values are committed only once every check passes; buildHeaders and
        // buildReport read them later.
        AnalyticsPrefs prefs = AnalyticsPrefs.getInstance();
        prefs.editor.putString("NT_ANALYTICS_APPID", appid);
        prefs.editor.commit();
        prefs.editor.putString("NT_ANALYTICS_APPKEY", app_key);
        prefs.editor.commit();
        prefs.editor.putString("NT_ANALYTICS_CHANNEL", channel);
        prefs.editor.commit();
        return true;
    }

    /**
     * 获取IMEI号
     *
     * @return String
     */
    public static String getIMEI() {
        return AnalyticsPrefs.getInstance().getDeviceId();
    }

    /**
     * 获取IMEI号
     *
     * @return String
     */
    public static String getRealIMEI() {
        return AnalyticsPrefs.getInstance().getRealImei();
    }

    /**
     * 获取oaid
     *
     * @return String
     */
    public static String getOaid() {
        return AnalyticsPrefs.getInstance().getDeviceOaid();
    }

    /**
     * 获取AndroidId
     *
     * @return String
     */
    public static String getAndroidId() {
        return AnalyticsPrefs.getInstance().getAndroidId();
    }

    /**
     * 获取UaId
     *
     * @return String
     */
    public static String getUaId() {
        return AnalyticsPrefs.getInstance().getDeviceUa();
    }

    public static boolean isDeviceMac() {
        return deviceMac;
    }

    public static void setDeviceMac(boolean deviceMac) {
        NTAnalytics.deviceMac = deviceMac;
    }

    public void setUpdateTest(boolean update) {
        this.updateTest = update;
    }

    public void setUID(String uid) {
        this.UID = uid;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setIsLogin(Integer isLogin) {
        this.isLogin = isLogin;
    }

    /**
     * @param context  上下文
     * @param param    扩展参数
     * @param callBack 请求回调
     */
    public void reportSls(Context context, Map<String, Object> param, ResultCallback<AnalyticsCommonBean> callBack) {

        AnalyticsSession instance = AnalyticsSession.getInstance();
        String eventId = getEventId();
        String uid = getUID();
        // A null login flag is sent as 0.
        int isLogin = getIsLogin() == null ? 0 : getIsLogin();
        LogEntry entry = new LogEntry();
        // A new sender replaces any earlier one on each call, using the current debug mode.
        instance.sender = new ReportSender(instance.debugMode);
        try {
            entry.type = uid;
            entry.content = eventId;
            entry.level = isLogin;
            entry.timestamp = System.currentTimeMillis() / 1000;
            // If param is null, toJson throws, and the catch below caches the entry instead of
            // sending it.
            entry.tag = CommonUtils.toJson(param);
            instance.sender.send(entry, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception while filling or sending, the entry is passed to the sender's
            // cache.
            instance.sender.cache(entry);
        }
    }
}
