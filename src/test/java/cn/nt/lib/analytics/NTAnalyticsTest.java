/*
 * Robolectric tests drive NTAnalytics inside a simulated application. setUp clears static and
 * singleton state and points HttpClient at a local StatsServer, and tearDown restores the default
 * uncaught-exception handler and shuts the server down. Activities built by Robolectric move
 * through lifecycle states to trigger open and back reports. The tests read those reports from the
 * server with take and decode them with record or batch, while cached inspects records held in
 * AnalyticsPrefs. Removing the network, shutting the server down or queuing a 500 response forces
 * the caching paths, and reportSls with takeLogEntry covers the signed log upload through
 * ReportSender.
 */
package cn.nt.lib.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.nt.lib.analytics.stub.StatsServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NTAnalyticsTest {

    Application app;
    StatsServer stats;
    Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Set by the callback in reportSls. JUnit builds a new instance for each test, so done counts
     * down from one afresh every time.
     */
    AnalyticsCommonBean result;
    String failure;
    CountDownLatch done = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Static state survives between tests in one JVM, so every singleton and flag is reset
        // here. errorTime goes back to 5 because userIdStampsRecordsAndClears sets it to 0.
        AnalyticsSession.instance = null;
        AnalyticsPrefs.instance = null;
        CrashCatcher.instance = null;
        CommonUtils.appContext = null;
        NTAnalytics.deviceMac = false;
        NTAnalytics.isLogin = null;
        ErrorConfig.errorTime = 5;
        System.clearProperty("msa.oaid");
        // Saved so tearDown can put it back after crashIsCachedAndPreviousHandlerRuns replaces it.
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
        stats = new StatsServer();
        HttpClient.client = stats.client();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        stats.server.shutdown();
    }

    void init() {
        NTAnalytics.init(app, "app1", "key1", "ch1");
    }

    RecordedRequest take() throws InterruptedException {
        // Returns null if no request arrives within five seconds.
        return stats.server.takeRequest(5, TimeUnit.SECONDS);
    }

    void assertNothingSent() throws InterruptedException {
        // A half-second window with no request counts as nothing sent.
        assertNull(stats.server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    static EventRecord record(RecordedRequest request) {
        return CommonUtils.fromJson(request.getBody().readUtf8(), EventRecord.class);
    }

    static List<EventRecord> batch(RecordedRequest request) {
        // Batch bodies carry their records in the list of an EventPayload.
        return CommonUtils.fromJson(request.getBody().readUtf8(), EventPayload.class).list;
    }

    static List<EventRecord> cached() {
        EventPayload payload = CommonUtils.fromJson(AnalyticsPrefs.getInstance().getLog(), EventPayload.class);
        // An empty or missing log preference parses to null, which is read as no cached records.
        return payload == null ? Collections.<EventRecord>emptyList() : payload.list;
    }

    // 任务1：初始化保存参数并采集设备标识
    @Test
    public void initStoresArgumentsAndCollectsDeviceIds() {
        // ANDROID_ID is expected to supply both the IMEI and the Android ID, and msa.oaid supplies
        // the OAID with support flag 1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        System.setProperty("msa.oaid", "oaid-1");
        init();

        AnalyticsPrefs prefs = AnalyticsPrefs.getInstance();
        assertEquals("app1", prefs.getAppId());
        assertEquals("key1", prefs.preferences.getString("NT_ANALYTICS_APPKEY", ""));
        assertEquals("ch1", prefs.preferences.getString("NT_ANALYTICS_CHANNEL", ""));
        assertEquals("a1b2c3", NTAnalytics.getIMEI());
        assertEquals("a1b2c3", NTAnalytics.getAndroidId());
        assertEquals("oaid-1", NTAnalytics.getOaid());
        assertEquals(1, prefs.getDeviceSupportOaid());
    }

    @Test
    public void initRefusesBadArgumentsThenFallsBackToUnknownDeviceId() throws Exception {
        // Each call has one null or empty argument, and none of them stores the app id or a device
        // id.
        NTAnalytics.init(null, "app1", "key1", "ch1");
        NTAnalytics.init(app, "", "key1", "ch1");
        NTAnalytics.init(app, "app1", null, "ch1");
        NTAnalytics.init(app, "app1", "key1", "");
        assertEquals("", AnalyticsPrefs.getInstance().getAppId());
        assertEquals("", NTAnalytics.getIMEI());
        // Launching an activity after the refused calls sends nothing.
        Robolectric.buildActivity(Activity.class).setup();
        assertNothingSent();

        // A valid init with no ANDROID_ID and no OAID property falls back to an id prefixed with
        // unknown- and support flag 0.
        init();
        assertTrue(NTAnalytics.getIMEI().startsWith("unknown-"));
        assertEquals(0, AnalyticsPrefs.getInstance().getDeviceSupportOaid());
    }

    @Test
    public void nonApplicationContextRegistersNoCallbacks() throws Exception {
        // A ContextWrapper is not an Application, so no lifecycle reports follow the activity
        // launch.
        NTAnalytics.init(new ContextWrapper(app), "app1", "key1", "ch1");
        Robolectric.buildActivity(Activity.class).setup();
        assertNothingSent();
    }

    // 任务2：启动发送open，退到后台发送back，带签名请求头
    @Test
    public void startAndStopSendOpenThenBack() throws Exception {
        init();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        RecordedRequest open = take();
        assertEquals("/report/index/", open.getPath());
        assertEquals("open", record(open).behavior);
        assertEquals("app1", open.getHeader("appid"));
        // The token is the MD5 of app id, app key and the sent timeStamp header, e.g.
        // md5("app1key1" + timeStamp).
        assertEquals(CommonUtils.md5("app1key1" + open.getHeader("timeStamp")), open.getHeader("token"));

        activity.pause().stop();
        RecordedRequest back = take();
        assertEquals("/report/index/", back.getPath());
        assertEquals("back", record(back).behavior);
    }

    @Test
    public void backAndOpenAreThrottled() throws Exception {
        init();
        AnalyticsSession session = AnalyticsSession.getInstance();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("open", record(take()).behavior);
        activity.pause().stop();
        assertEquals("back", record(take()).behavior);

        // 30秒内返回不发送open，errorTime内再次退出不发送back
        activity.restart();
        // The restart is within 30 seconds of the last back, and the stop is within errorTime (5)
        // of it, so neither sends a request.
        activity.stop();
        assertNothingSent();

        // 超过30秒返回发送新的open
        session.lastBackTime -= 31;
        activity.restart();
        assertEquals("open", record(take()).behavior);
    }

    // 任务3：无网络时缓存，恢复后与缓存一起批量上传
    @Test
    public void offlineRecordsAreCachedThenSentInBatch() throws Exception {
        init();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the open record is cached instead of sent. The saved NetworkInfo
        // is restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertNothingSent();
        assertEquals("open", cached().get(0).behavior);

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.pause().stop();
        // The next report goes to the batch endpoint, with the cached open first and the new back
        // second, and the cache is emptied afterwards.
        RecordedRequest request = take();
        assertEquals("/report/backList/", request.getPath());
        List<EventRecord> list = batch(request);
        assertEquals(2, list.size());
        assertEquals("open", list.get(0).behavior);
        assertEquals("back", list.get(1).behavior);
        assertEquals("", AnalyticsPrefs.getInstance().getLog());
    }

    @Test
    public void batchDropsOldRecordsAndFillsMissingIds() throws Exception {
        init();
        long now = System.currentTimeMillis() / 1000;
        EventRecord old = new EventRecord();
        old.setBehavior("old");
        // The first record is 3 × 24 × 3600 = 259200 seconds old and is expected to be dropped.
        // The second has an empty appid, which should be filled from init along with the IMEI.
        old.setTimeHappen((now - 3 * 24 * 3600) + "");
        EventRecord orphan = new EventRecord();
        orphan.setBehavior("crash");
        orphan.setAppid("");
        orphan.setTimeHappen(now + "");
        EventPayload payload = new EventPayload();
        payload.setList(Arrays.asList(old, orphan));
        AnalyticsPrefs.getInstance().setLog(CommonUtils.toJson(payload));

        Robolectric.buildActivity(Activity.class).setup();
        List<EventRecord> list = batch(take());
        assertEquals(2, list.size());
        assertEquals("crash", list.get(0).behavior);
        assertEquals("app1", list.get(0).appid);
        assertEquals(NTAnalytics.getIMEI(), list.get(0).imei);
        assertEquals("open", list.get(1).behavior);
    }

    @Test
    public void unknownOaidSupportCachesOpen() throws Exception {
        // preInit alone leaves OAID support unknown, so the open record is cached rather than
        // sent.
        NTAnalytics.preInit(app);
        Robolectric.buildActivity(Activity.class).setup();
        assertNothingSent();
        assertEquals("open", cached().get(0).behavior);
    }

    // 任务4：崩溃记录被缓存，原默认处理器仍被调用
    @Test
    public void crashIsCachedAndPreviousHandlerRuns() throws Exception {
        final CountDownLatch previous = new CountDownLatch(1);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.countDown());
        init();
        Robolectric.buildActivity(Activity.class).setup();
        // Consumes the open report so later checks see only the crash record.
        take();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        // The crash must reach the handler that was installed before init, and also leave a cached
        // crash record.
        assertEquals(0, previous.getCount());
        assertEquals("crash", cached().get(0).behavior);
    }

    // 任务5：用户ID写入当前记录，清空后为空
    @Test
    public void userIdStampsRecordsAndClears() throws Exception {
        init();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("", record(take()).uid);
        NTAnalytics.setUserId("u1");
        // An empty user id does not replace u1, as the following back record shows.
        NTAnalytics.setUserId("");
        activity.pause().stop();
        assertEquals("u1", record(take()).uid);

        // errorTime 0 lets the second stop send a back straight away. The restart stays within 30
        // seconds, so no open is sent and the next request is the back.
        NTAnalytics.setErrorTime(0);
        activity.restart();
        NTAnalytics.clearUserId();
        activity.stop();
        assertEquals("", record(take()).uid);
    }

    // 任务6：MAC地址开关
    @Test
    public void deviceMacSwitch() throws Exception {
        init();
        NTAnalytics.setDeviceMac(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertNotEquals("", record(take()).mac);
        activity.pause().stop();
        take();

        NTAnalytics.setDeviceMac(false);
        // Moving the back time past 30 seconds makes the restart send a new open, now without a
        // MAC.
        AnalyticsSession.getInstance().lastBackTime -= 31;
        activity.restart();
        assertEquals("", record(take()).mac);
    }

    // 任务8：自定义事件签名上报到日志服务，失败时缓存并在回到前台时补发
    void reportSls() throws InterruptedException {
        NTAnalytics analytics = new NTAnalytics();
        analytics.setUID("u1");
        analytics.setEventId("click");
        analytics.setIsLogin(1);
        // The callback stores the bean or the failure message and releases done. The helper fails
        // if neither happens within ten seconds.
        analytics.reportSls(app, Collections.<String, Object>singletonMap("k", "v"), new ResultCallback<AnalyticsCommonBean>() {
            @Override
            public void onResult(AnalyticsCommonBean bean) {
                result = bean;
                done.countDown();
            }

            @Override
            public void cacheReportNetworkFailure(String message) {
                failure = message;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    LogEntry takeLogEntry() throws InterruptedException {
        RecordedRequest request;
        // Skips the STS request and any report requests until the first log-store upload, stopping
        // if take times out.
        do {
            request = take();
        } while (request != null && !request.getPath().startsWith("/logstores/"));
        assertEquals("/logstores/nt_analytics_debug/shards/lb", request.getPath());
        return CommonUtils.fromJson(request.getBody().readUtf8(), LogPayload.class).entries.get(0);
    }

    @Test
    public void reportSlsReachesLogStoreSigned() throws Exception {
        init();
        reportSls();
        // A success code of 200, with click as content and u1 as type, shows how the event id and
        // UID map into the entry.
        assertEquals(200, result.code);
        LogEntry entry = takeLogEntry();
        assertEquals("click", entry.content);
        assertEquals("u1", entry.type);
    }

    @Test
    public void reportSlsBeforeSetIsLoginSendsLevelZero() throws Exception {
        init();
        // Without setIsLogin the entry's level is 0. A null callback is allowed.
        new NTAnalytics().reportSls(app, Collections.<String, Object>emptyMap(), null);
        assertEquals(0, takeLogEntry().level);
    }

    @Test
    public void refusedUploadIsToldAndCached() throws Exception {
        init();
        // A QueueDispatcher answers requests from its queue in order, so the first request to
        // arrive gets the 500 response.
        stats.server.setDispatcher(new QueueDispatcher());
        stats.server.enqueue(new MockResponse().setResponseCode(500));
        reportSls();
        assertNotNull(failure);
        // The failed entry stays in the log-store cache preference.
        assertNotEquals("", AnalyticsPrefs.getInstance().getSlsLog());
    }

    @Test
    public void unsentEntryIsCachedThenFlushedOnForeground() throws Exception {
        init();
        // With the server down the connection fails, the entry is cached, and the failure reaches
        // the callback.
        stats.server.shutdown();
        reportSls();
        assertNotNull(failure);
        assertNotEquals("", AnalyticsPrefs.getInstance().getSlsLog());

        stats = new StatsServer();
        HttpClient.client = stats.client();
        // Coming back to the foreground flushes the cached entry to the new server and empties the
        // cache.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("click", takeLogEntry().content);
        assertEquals("", AnalyticsPrefs.getInstance().getSlsLog());
    }
}
