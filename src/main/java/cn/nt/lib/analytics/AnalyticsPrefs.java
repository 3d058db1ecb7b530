/*
 * Stores and reads the analytics module's identifiers, cached log text, access credentials and
 * OAID state in a private SharedPreferences file named NT_ANALYTICS, through a process-wide
 * instance created on first use. Every getter falls back to an empty string, or to -1 for the OAID
 * support flag, when its key was never written. Setters write through one shared editor and commit
 * synchronously, so the value is on disk before the setter returns. getInstance reads
 * CommonUtils.appContext, so that context must be set before the first call.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存
 */
public class AnalyticsPrefs {

    public static AnalyticsPrefs instance;

    /**
     * Creates the instance on the first call, re-checking under a class lock so that two threads
     * racing here still build only one; later calls return that same object.
     */
    public static AnalyticsPrefs getInstance() {
        if (instance == null) {
            synchronized (AnalyticsPrefs.class) {
                if (instance == null) {
                    instance = new AnalyticsPrefs(CommonUtils.appContext);
                }
            }
        }
        return instance;
    }

    public SharedPreferences preferences;
    /**
     * One editor is made in the constructor and reused by every setter; because each put is
     * followed straight by commit, no change is left pending between calls.
     */
    public SharedPreferences.Editor editor;

    public AnalyticsPrefs(Context context) {
        preferences = context.getSharedPreferences("NT_ANALYTICS", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * 获取AppId
     */
    public String getAppId() {
        return preferences.getString("NT_ANALYTICS_APPID", "");
    }

    /**
     * 获取设备ID
     */
    public String getDeviceId() {
        return preferences.getString("NT_ANALYTICS_DEVICE_ID", "");
    }

    /**
     * 设置通用日志数据
     *
     * @param value 值
     */
    public void setLog(String value) {
        // commit writes synchronously on the calling thread, so a caller on the main thread waits
        // for the disk write; the other setters work the same way.
        editor.putString("NT_ANALYTICS_LOG", value);
        editor.commit();
    }

    /**
     * 获取通用日志数据
     */
    public String getLog() {
        return preferences.getString("NT_ANALYTICS_LOG", "");
    }

    /**
     * 设置阿里云日志数据
     *
     * @param value 值
     */
    public void setSlsLog(String value) {
        editor.putString("NT_ANALYTICS_SLS_LOG", value);
        editor.commit();
    }

    /**
     * 获取阿里云日志数据
     */
    public String getSlsLog() {
        return preferences.getString("NT_ANALYTICS_SLS_LOG", "");
    }


    /**
     * 获取AccessKeyId
     */
    public String getAccessKeyId() {
        return preferences.getString("NT_ANALYTICS_accessKeyId", "");
    }


    /**
     * 获取AccessKeySecret
     */
    public String getAccessKeySecret() {
        return preferences.getString("NT_ANALYTICS_accessKeySecret", "");
    }


    /**
     * 获取安全令牌
     */
    public String getSecurityToken() {
        return preferences.getString("NT_ANALYTICS_securityToken", "");
    }


    /**
     * 获取手机的真实唯一识别码
     */
    public String getRealImei() {
        return preferences.getString("NT_ANALYTICS_REAL_IMEI", "");
    }

    /**
     * 设置设备Oaid
     *
     * @param deviceOaid 设备Oaid
     */
    public void setDeviceOaid(String deviceOaid) {
        editor.putString("NT_ANALYTICS_DEVICE_OAID", deviceOaid);
        editor.commit();

    }

    /**
     * 获取设备Oaid
     */
    public String getDeviceOaid() {
        return preferences.getString("NT_ANALYTICS_DEVICE_OAID", "");
    }

    /**
     * 设置设备是否支持Oaid
     *
     * @param deviceSupportOaid 1 支持，0 不支持
     */
    public void setDeviceSupportOaid(int deviceSupportOaid) {
        editor.putInt("NT_ANALYTICS_DEVICE_SUPPORT_OAID", deviceSupportOaid);
        editor.commit();

    }

    /**
     * 获取设备是否支持Oaid
     */
    public int getDeviceSupportOaid() {
        // -1 means support has not been recorded yet, which is distinct from the 0 and 1 that
        // OaidListener stores.
        return preferences.getInt("NT_ANALYTICS_DEVICE_SUPPORT_OAID", -1);
    }

    /**
     * 获取设备UA
     */
    public String getDeviceUa() {
        return preferences.getString("NT_ANALYTICS_DEVICE_UA", "");
    }

    /**
     * 获取android_id
     */
    public String getAndroidId() {
        return preferences.getString("NT_ANALYTICS_ANDROID_ID", "");
    }
}
