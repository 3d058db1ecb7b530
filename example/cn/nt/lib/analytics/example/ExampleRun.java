/*
 * Runs one end-to-end example under Robolectric. All analytics HTTP goes to a local MockWebServer.
 * The example starts an activity, sets a user id and reports one custom event, then sends the
 * activity to the background. Last, it prints the requests the server recorded until none arrives
 * within two seconds.
 */
package cn.nt.lib.analytics.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.nt.lib.analytics.AnalyticsCommonBean;
import cn.nt.lib.analytics.HttpClient;
import cn.nt.lib.analytics.NTAnalytics;
import cn.nt.lib.analytics.ResultCallback;
import cn.nt.lib.analytics.stub.StatsServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * 示例：启动页面、设置用户ID、上报自定义事件、退到后台，并打印替身服务收到的请求
 * 运行：mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StatsServer stats = new StatsServer();
        // The shared client is replaced before the activity starts, so the library's requests
        // through HttpClient.client from here on are rewritten to the local server.
        HttpClient.client = stats.client();

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        NTAnalytics.setUserId("example-user");

        // The report finishes asynchronously, and either callback (result or network failure)
        // releases this latch, so the test waits for one outcome.
        final CountDownLatch done = new CountDownLatch(1);
        NTAnalytics analytics = new NTAnalytics();
        analytics.setUID("example-user");
        analytics.setEventId("example_event");
        analytics.setIsLogin(1);
        analytics.reportSls(RuntimeEnvironment.getApplication(), Collections.<String, Object>singletonMap("page", "home"),
                new ResultCallback<AnalyticsCommonBean>() {
                    @Override
                    public void onResult(AnalyticsCommonBean result) {
                        System.out.println("reportSls: " + result);
                        done.countDown();
                    }

                    @Override
                    public void cacheReportNetworkFailure(String message) {
                        System.out.println("reportSls cached: " + message);
                        done.countDown();
                    }
                });
        // Waits at most 10 seconds; the boolean result is ignored, so a timeout does not fail the
        // test and the run simply continues.
        done.await(10, TimeUnit.SECONDS);
        // Pausing then stopping moves the app to the background; any requests this causes are
        // collected by the loop below.
        activity.pause().stop();

        RecordedRequest request;
        // Drains recorded requests in arrival order; takeRequest returns null once nothing arrives
        // within 2 seconds, which ends the loop.
        while ((request = stats.server.takeRequest(2, TimeUnit.SECONDS)) != null) {
            System.out.println(request.getMethod() + " " + request.getPath() + "\n" + request.getBody().readUtf8() + "\n");
        }
        stats.server.shutdown();
    }
}
