/*
 * Tracks one app session's foreground and background switches and turns them into event reports
 * that are either uploaded or cached in preferences. LifecycleCallbacks calls onAppStart and
 * onAppStop. These build or reuse currentReport and pass it to sendReport, or to cacheReport when
 * the OAID is missing and the stored OAID-support value is non-zero. sendReport merges any of
 * today's cached records into one batch upload before clearing the cache. initDeviceInfo must run
 * after CommonUtils.appContext is set, because it fills the identifier preferences that
 * buildReport later reads.
 */
package cn.nt.lib.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.nt.lib.analytics.device.DeviceIdHelper;

import com.bun.miitmdid.core.MdidSdkHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

//特殊定制类
public class AnalyticsSession {

    /**
     * Lazily created shared session; getInstance fills it, and CrashHandler and LifecycleCallbacks
     * each hold a reference to the same object.
     */
    public static AnalyticsSession instance;

    /**
     * 初始化
     */
    public boolean initialized = false;
    /**
     * 上传数据存储类
     */
    public ReportSender sender;
    /**
     * 当前回话记录
     */
    public EventRecord currentReport;
    /**
     * 启动的Activity个数
     */
    public int activityCount = 0;
    /**
     * 是否在后台
     */
    public boolean inBackground = true;
    /**
     * 是否是debug模式
     */
    public boolean debugMode = true;
    /**
     * 进入时间
     */
    public long sessionStartTime = 0;
    /**
     * 进入后台时间
     */
    public long lastBackTime = 0;


    /**
     * 单例实例化
     *
     * @return instance
     */
    public static AnalyticsSession getInstance() {
        // Double-checked creation: the unsynchronized check skips the lock once the instance
        // exists, and the inner check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AnalyticsSession.class) {
                if (instance == null) {
                    instance = new AnalyticsSession();
                }
            }
        }
        return instance;
    }

    /**
     * 页面回调处理
     *
     * @param session 会话实例
     * @param activity  当前Activity
     */
    public static void onAppStart(AnalyticsSession session, Activity activity) {
        // Cleared before handling so later onActivityStarted calls are not treated as a return
        // from the background until onAppStop sets it again.
        session.inBackground = false;

        handleAppStart(session, activity);
    }

    /**
     * 页面回调处理
     *
     * @param session 会话实例
     * @param activity  当前Activity
     */
    private static void handleAppStart(AnalyticsSession session, Activity activity) {
        // A zero start time means this is the first foreground entry in this process. Only that
        // entry installs the crash catcher, so later entries never install it again.
        if (session.sessionStartTime == 0) {

            Logger.debug("app start");

            // All session times are in whole seconds, which matches the timeHappen strings that
            // sendReport multiplies by 1000.
            session.sessionStartTime = System.currentTimeMillis() / 1000;
            session.currentReport = CommonUtils.buildReport("open", session.sessionStartTime, session.sessionStartTime);

            //为启动程序安装设置崩溃监听捕获器
            CrashCatcher.getInstance().install();
            // The handler shares this session so a crash can rewrite currentReport with the
            // session start time.
            CrashCatcher.getInstance().listener = new CrashHandler(session);  //安装崩溃处理器

            // A stored OAID overrides whatever buildReport put in the record.
            if (!TextUtils.isEmpty(AnalyticsPrefs.getInstance().getDeviceOaid())) {
                session.currentReport.setOaid(AnalyticsPrefs.getInstance().getDeviceOaid());
            }
            //上报
            if (TextUtils.isEmpty(session.currentReport.getOaid()) && AnalyticsPrefs.getInstance().getDeviceSupportOaid() != 0) {
                //oiad 没读取到
                //进行存储
                session.cacheReport(session.currentReport);
            } else {
                //进行判空，因为可能会在页面接收回调前产生异常事件，此时Appid可能为空
                if (session.initialized && TextUtils.isEmpty(session.currentReport.getAppid())) {
                    // When preInit has run but no appid is stored yet, the open record is rebuilt
                    // under the "crash" behavior before sending.
                    session.currentReport = CommonUtils.buildReport("crash", session.sessionStartTime, System.currentTimeMillis() / 1000);
                }
                session.sendReport(session.currentReport);
            }
        } else {
            // On a later entry the start time is reset on every return. A new "open" report is
            // only made after more than 30 seconds in the background; for example, back at 1000
            // and return at 1020 gives 20 and no report, while a return at 1040 gives 40 and a new
            // report.
            session.sessionStartTime = System.currentTimeMillis() / 1000;
            if (session.sessionStartTime - session.lastBackTime > 30) {
                session.currentReport = CommonUtils.buildReport("open", session.sessionStartTime, session.sessionStartTime);

                if (!TextUtils.isEmpty(AnalyticsPrefs.getInstance().getDeviceOaid())) {
                    session.currentReport.setOaid(AnalyticsPrefs.getInstance().getDeviceOaid());
                }
                //上报
                if (TextUtils.isEmpty(session.currentReport.getOaid()) && AnalyticsPrefs.getInstance().getDeviceSupportOaid() != 0) {
                    //oiad 没读取到
                    //进行存储
                    session.cacheReport(session.currentReport);
                } else {
                    session.sendReport(session.currentReport);
                }
            }
        }
    }

    /**
     * 页面回调处理
     *
     * @param session 会话实例
     * @param activity  当前Activity
     */
    public static void onAppStop(AnalyticsSession session, Activity activity) {
        // Set first so the next onActivityStarted runs onAppStart again.
        session.inBackground = true;
        //计算出前后台切换的时间差，用于时长统计
        long backTime = System.currentTimeMillis() / 1000;
        // Stops closer than ErrorConfig.errorTime seconds (default 5) after the last recorded one
        // are ignored, and lastBackTime is left unchanged. For example, with a last back at 100
        // and a stop at 103, the difference is 3 and nothing is reported.
        if (backTime - session.lastBackTime >= ErrorConfig.errorTime) {
            session.lastBackTime = System.currentTimeMillis() / 1000;

            if (session.currentReport != null) {
                // The existing open record is reused and changed in place, so its
                // timeBefore/timeHappen now span the whole foreground stretch.
                session.currentReport.setBehavior("back");
                session.currentReport.setTimeBefore(session.sessionStartTime + "");
                session.currentReport.setTimeHappen(backTime + "");
            } else {
                session.currentReport = CommonUtils.buildReport("back", session.sessionStartTime, backTime);
            }

            if (!TextUtils.isEmpty(AnalyticsPrefs.getInstance().getDeviceOaid())) {
                session.currentReport.setOaid(AnalyticsPrefs.getInstance().getDeviceOaid());
            }
            //上报
            if (TextUtils.isEmpty(session.currentReport.getOaid()) && AnalyticsPrefs.getInstance().getDeviceSupportOaid() != 0) {
                //oiad 没读取到
                //进行存储
                session.cacheReport(session.currentReport);
            } else {
                //进行判空，因为可能会在页面接收回调前产生异常事件，此时Appid可能为空
                if (session.initialized && TextUtils.isEmpty(session.currentReport.getAppid())) {
                    // As in handleAppStart, a record with an empty appid after preInit is rebuilt,
                    // here still as "back", with the same times.
                    session.currentReport = CommonUtils.buildReport("back", session.sessionStartTime, backTime);
                }
                session.sendReport(session.currentReport);
            }
        }

    }


    /**
     * 设备初始化信息
     */
    public void initDeviceInfo() {
        // The device id comes from the first non-empty of three sources: stored preferences,
        // DeviceIdHelper, or a generated "unknown-<manufacturer-model>-<millis>" string. It is
        // written back each time, so later calls reuse the same value.
        String deviceId = AnalyticsPrefs.getInstance().getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdHelper.getDeviceId(CommonUtils.appContext);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = String.format("unknown-%s-%s", CommonUtils.getDeviceModel(), System.currentTimeMillis());
        }
        AnalyticsPrefs deviceIdPrefs = AnalyticsPrefs.getInstance();
        deviceIdPrefs.editor.putString("NT_ANALYTICS_DEVICE_ID", deviceId);
        deviceIdPrefs.editor.commit();

        // OAID lookup is started only when none is stored yet; the result arrives through
        // OaidListener.
        if (TextUtils.isEmpty(AnalyticsPrefs.getInstance().getDeviceOaid())) {
            //获取OAID
            MdidSdkHelper.InitSdk(CommonUtils.appContext, true, new OaidListener());
        }

        //获取真实的IMEI
        if (TextUtils.isEmpty(AnalyticsPrefs.getInstance().getRealImei())) {
            // Any failure leaves this empty, and an empty value is still stored, so the outer
            // isEmpty check makes the next call try again.
            String real_imei = "";

            Context context = CommonUtils.appContext;
            try {
                //判断是否获取过
                if (!TextUtils.isEmpty(AnalyticsPrefs.getInstance().getRealImei())) {
                    real_imei = AnalyticsPrefs.getInstance().getRealImei();
                } else {
                    TelephonyManager tm = null;
                    try {
                        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On API 26 and above getImei is tried first; otherwise, or when it is empty,
                    // getDeviceId is the fallback.
                    if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(tm.getImei())) {
                        real_imei = tm.getImei();
                    } else if (tm != null && !TextUtils.isEmpty(tm.getDeviceId())) {
                        real_imei = tm.getDeviceId();
                    }
                }

            } catch (Exception e) {
            }

            AnalyticsPrefs realImeiPrefs = AnalyticsPrefs.getInstance();
            realImeiPrefs.editor.putString("NT_ANALYTICS_REAL_IMEI", real_imei);
            realImeiPrefs.editor.commit();
        }

        //获取UA
        if (TextUtils.isEmpty(AnalyticsPrefs.getInstance().getDeviceUa())) {
            // Taken from the JVM "http.agent" system property; an exception stores an empty string
            // instead.
            String ua = "";
            try {
                ua = System.getProperty("http.agent");
                AnalyticsPrefs uaPrefs = AnalyticsPrefs.getInstance();
                uaPrefs.editor.putString("NT_ANALYTICS_DEVICE_UA", ua);
                uaPrefs.editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                ua = "";
            }
            AnalyticsPrefs uaPrefs = AnalyticsPrefs.getInstance();
            uaPrefs.editor.putString("NT_ANALYTICS_DEVICE_UA", ua);
            uaPrefs.editor.commit();
        }

        //获取AndroidId
        if (TextUtils.isEmpty(AnalyticsPrefs.getInstance().getAndroidId())) {
            // Read from Settings.Secure.ANDROID_ID; an exception stores an empty string, which is
            // retried on the next call.
            String androidId = "";
            try {
                androidId = android.provider.Settings.Secure.getString(CommonUtils.appContext.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
                androidId = "";
            }
            AnalyticsPrefs androidIdPrefs = AnalyticsPrefs.getInstance();
            androidIdPrefs.editor.putString("NT_ANALYTICS_ANDROID_ID", androidId);
            androidIdPrefs.editor.commit();
        }
        // preInit sets initialized and registers callbacks itself, so this branch only registers
        // when init is used without preInit, avoiding a second LifecycleCallbacks.
        if (!initialized) {
            if (CommonUtils.appContext instanceof Application) {
                Application app = (Application) CommonUtils.appContext;
                app.registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));
            } else {
                Logger.error("初始化失败，请在application中初始化", null);
            }
        }
    }

    /**
     * 是否是Application上下文
     */
    public final boolean isApplicationContext() {
        // registerLifecycleCallback relies on this check, because it casts without testing.
        if (CommonUtils.appContext instanceof Application) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 注册Activity
     */
    public final void registerLifecycleCallback() {
        // Callers must check isApplicationContext first, as preInit does; any other context type
        // throws ClassCastException here.
        Application app = (Application) CommonUtils.appContext;
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks(this));
    }

    /**
     * 发送信息
     *
     * @param record 上报记录
     */
    public final void sendReport(EventRecord record) {
        //1.检测当前网络
        if (HttpClient.isNetworkAvailable()) {
            //2.检测是否缓存有历史数据，有则进行组合上传
            String cacheReport = AnalyticsPrefs.getInstance().getLog();
            // Only set when the stored log parses and holds at least one record from after the
            // cutoff below.
            EventPayload cacheBean = null;
            //当前缓存过信息
            EventPayload eventPayload = null;
            if (!TextUtils.isEmpty(cacheReport)) {
                //过滤不正确的json字符串
                eventPayload = CommonUtils.fromJson(cacheReport, EventPayload.class);
            }
            if (eventPayload != null && eventPayload.getList() != null && !eventPayload.getList().isEmpty()) {
                //今日零点以后的数据
                List<EventRecord> can_listBeans = new ArrayList<>();
                //当前时间
                Date now_hour24_date = new Date();
                //今日零点（东八区）毫秒值
                long time_hour0 = now_hour24_date.getTime()
                        - now_hour24_date.getTime() % (24 * 3600 * 1000)
                        - 8 * 60 * 60 * 1000;
                // timeHappen is parsed as a long number of seconds; a non-numeric value throws out
                // of sendReport.
                int cache_log_size = eventPayload.getList().size();
                for (int i = 0; i < cache_log_size; i++) {
                    //日志发生时间（秒）转毫秒后与今日零点比较
                    if (Long.parseLong(eventPayload.getList().get(i).getTimeHappen()) * 1000 > time_hour0) {
                        //今日零点以后的数据
                        can_listBeans.add(eventPayload.getList().get(i));
                    }
                }
                // If no cached record passes the cutoff, cacheBean stays null and only the new
                // record is sent to the single-report endpoint, leaving the stored log untouched.
                if (!can_listBeans.isEmpty()) {
                    cacheBean = new EventPayload();
                    cacheBean.setList(can_listBeans);
                }
            }

            if (cacheBean != null && cacheBean.getList() != null && !cacheBean.getList().isEmpty()) {
                // A negative OAID-support value sends nothing and appends the new record to the
                // cache instead.
                if (AnalyticsPrefs.getInstance().getDeviceSupportOaid() < 0) {
                    cacheReport(record);
                } else {
                    //清空话配置文件的缓存数据
                    AnalyticsPrefs.getInstance().setLog("");

                    String dat_oaid = AnalyticsPrefs.getInstance().getDeviceOaid();

                    for (int count = 0; count < cacheBean.getList().size(); count++) {
                        // A cached record with no OAID takes the current record's OAID, but only
                        // when the support value is positive and an OAID is stored.
                        if (TextUtils.isEmpty(cacheBean.getList().get(count).getOaid()) && AnalyticsPrefs.getInstance().getDeviceSupportOaid() > 0 && !TextUtils.isEmpty(dat_oaid)) {
                            cacheBean.getList().get(count).setOaid(record.getOaid());
                        }
                        // A cached record with no appid, such as one saved before init stored the
                        // appid, takes all identity fields from the current record.
                        if (TextUtils.isEmpty(cacheBean.getList().get(count).getAppid()) && !TextUtils.isEmpty(record.getAppid())) {
                            cacheBean.getList().get(count).setAppid(record.getAppid());
                            cacheBean.getList().get(count).setImei(record.getImei());
                            cacheBean.getList().get(count).setIdfa(record.getIdfa());
                            cacheBean.getList().get(count).setMac(record.getMac());
                            cacheBean.getList().get(count).setUid(record.getUid());
                            cacheBean.getList().get(count).setImeiO(record.getImeiO());
                            cacheBean.getList().get(count).setAndroidId(record.getAndroidId());
                            cacheBean.getList().get(count).setUa(record.getUa());
                        }
                    }
                    //将当前数据追加至缓存数据的集合中
                    cacheBean.getList().add(record);

                    //组合请求
                    String uri = "https://mapi.stats.example/report/backList/";

                    // Headers carry appid, a timestamp and the md5 token from
                    // CommonUtils.buildHeaders.
                    Headers headers = CommonUtils.buildHeaders();
                    String json = CommonUtils.toJson(cacheBean);
                    RequestBody requestBody = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, json);

                    //请求
                    Request.Builder builder = new Request.Builder().url(uri).post(requestBody);

                    if (headers != null) {
                        builder.headers(headers);
                    }
                    Request request = builder.build();

                    //logger
                    Logger.debug(request.toString() + "\n" + json);

                    // Sent with a null callback, so the reply is not handled here.
                    HttpClient.send(request, AnalyticsCommonBean.class, null);
                }
            } else {
                //上传数据
                Request request = HttpClient.buildRequest("https://mapi.stats.example/report/index/", record, null, CommonUtils.buildHeaders());
                // The direct path for a single record when there is no usable cache.
                HttpClient.send(request, AnalyticsCommonBean.class, null);
            }

        } else {
            //存储EventRecord
            cacheReport(record);
        }
    }

    /**
     * 缓存记录
     */
    public final void cacheReport(EventRecord record) {
        // Reads the same NT_ANALYTICS_LOG string that sendReport parses and clears.
        String cacheReport = AnalyticsPrefs.getInstance().preferences.getString("NT_ANALYTICS_LOG", "");
        // With no stored log, a new payload holding just this record is written.
        if (TextUtils.isEmpty(cacheReport)) {
            EventPayload payload = new EventPayload();
            List<EventRecord> list = new ArrayList<>();
            list.add(record);
            payload.setList(list);
            AnalyticsPrefs.getInstance().setLog(CommonUtils.toJson(payload));
        } else {
            EventPayload eventPayload = CommonUtils.fromJson(cacheReport, EventPayload.class);
            // If the stored string cannot be parsed, fromJson returns null and the record is
            // dropped while the old string stays as it was.
            if (eventPayload != null && eventPayload.getList() != null) {
                eventPayload.getList().add(record);
                //存储数据
                AnalyticsPrefs.getInstance().setLog(CommonUtils.toJson(eventPayload));
            }
        }
    }

}
