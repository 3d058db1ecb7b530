/*
 * Sets up analytics when the application process starts: it turns on debug output, pre-initialises
 * with the application, then initialises with an example app id, key and channel.
 */
package cn.nt.lib.analytics.example;

import android.app.Application;

import cn.nt.lib.analytics.NTAnalytics;

/**
 * 示例应用：在 Application 中初始化统计
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NTAnalytics.setDebug(true);
        NTAnalytics.preInit(this);
        NTAnalytics.init(this, "example-appid", "example-appkey", "example-channel");
    }
}
