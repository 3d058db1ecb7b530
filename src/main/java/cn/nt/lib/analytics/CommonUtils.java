/*
 * Shared helpers for the analytics code: building request headers with an md5 token, assembling an
 * EventRecord from stored preferences and device data, reading the model, app version and Wi-Fi
 * MAC, and converting to and from JSON with Gson. appContext is a static set by
 * NTAnalytics.checkInfo or preInit, and most other helpers need it before they can run.
 */
package cn.nt.lib.analytics;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;

/**
 * 工具类
 */
public class CommonUtils {

    /**
     * Set once by NTAnalytics; getAppVersionName, getMacAddress and AnalyticsSession read it
     * without a null check.
     */
    public static Context appContext;

    /**
     * 构建Headers
     *
     * @return Headers
     */
    public static Headers buildHeaders() {
        // Builds the appid, timeStamp and token headers. The token is md5 of appid, then app key,
        // then the current time in seconds, concatenated with no separator.
        Headers.Builder builder = new Headers.Builder();
        builder.add("appid", AnalyticsPrefs.getInstance().getAppId());
        builder.add("timeStamp", (System.currentTimeMillis() / 1000) + "");

        String token = "";
        StringBuilder sb = new StringBuilder();
        sb.append(AnalyticsPrefs.getInstance().getAppId());
        sb.append(AnalyticsPrefs.getInstance().preferences.getString("NT_ANALYTICS_APPKEY", ""));
        sb.append(System.currentTimeMillis() / 1000);
        token = md5(sb.toString());
        builder.add("token", token);

        return builder.build();
    }

    /**
     * md5加密
     *
     * @param message 待加密字符串
     * @return String
     */
    public static String md5(String message) {
        // Returns null for null input and also when hashing throws.
        if (message == null) {
            return null;
        }
        String dest = null;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(message.getBytes("UTF-8"));
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so negatives are shifted into 0..255. For example, -1
                // becomes 255 and is written as "ff", while 10 is padded to "0a"; every byte
                // yields exactly two lowercase hex digits.
                i = b[offset];
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            dest = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dest;
    }

    /**
     * 构建上传日志/设备信息的Bean
     *
     * @param b_type     事件参数
     * @param before_use 进入时间
     * @param happen     发生时间
     * @return EventRecord
     */
    public static EventRecord buildReport(String b_type, long before_use, long happen) {
        // Each field is read from preferences and device helpers at call time, so values stored
        // later, such as uid or OAID, only appear in records built afterwards.
        EventRecord bean = new EventRecord();

        bean.setAppid(AnalyticsPrefs.getInstance().getAppId());
        bean.setSystem("android");
        String imei = AnalyticsPrefs.getInstance().getDeviceId();
        // Both imei and idfa are filled from the same stored device id.
        bean.setImei(TextUtils.isEmpty(imei) ? "" : imei);
        bean.setIdfa(TextUtils.isEmpty(imei) ? "" : imei);

        //渠道
        String channel = AnalyticsPrefs.getInstance().preferences.getString("NT_ANALYTICS_CHANNEL", "de");
        bean.setChannel(channel);

        String model = getDeviceModel();
        bean.setDevice(TextUtils.isEmpty(model) ? "" : model);
        bean.setAppVersion(getAppVersionName());
        bean.setSystemVersion(Build.VERSION.RELEASE);
        // The MAC is only read when NTAnalytics.setDeviceMac(true) was called; otherwise
        // getMacAddress returns an empty string.
        String mac = getMacAddress(appContext, NTAnalytics.isDeviceMac());
        bean.setMac((TextUtils.isEmpty(mac) ? "" : mac));
        bean.setBehavior(b_type);
        //获取最新|有效的用户ID
        String uid = AnalyticsPrefs.getInstance().preferences.getString("NT_ANALYTICS_USER_ID", "");
        bean.setUid(TextUtils.isEmpty(uid) ? "" : uid);
        bean.setTimeBefore(before_use + "");
        bean.setTimeHappen(happen + "");
        // sdkVersion is NTAnalytics.getVersionCode, so it is currently "110".
        bean.setSdkVersion(NTAnalytics.getVersionCode() + "");
        //获取真实的IMEI
        bean.setImeiO(AnalyticsPrefs.getInstance().getRealImei());
        //获取AndroidId
        bean.setAndroidId(AnalyticsPrefs.getInstance().getAndroidId());
        //获取oaid
        bean.setOaid(AnalyticsPrefs.getInstance().getDeviceOaid());
        //获取ua
        bean.setUa(AnalyticsPrefs.getInstance().getDeviceUa());
        return bean;
    }

    public static String getDeviceModel() {
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    }

    /**
     * 通过包管理器，获取apk版本名称
     *
     * @return String
     */
    public static String getAppVersionName() {
        try {
            // Returns an empty string when package info cannot be read.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取Mac地址
     *
     * @param context  上下文
     * @param isAuth 权限自定义
     * @return String
     */
    public static String getMacAddress(Context context, boolean isAuth) {
        // With isAuth false, no MAC lookup happens and the result is an empty string.
        if (isAuth) {
            int sdkVer = android.os.Build.VERSION.SDK_INT;
            String macSerial = "02:00:00:00:00:00";
            // The strategy depends on the API level: 24 and above scans network interfaces, below
            // 23 asks WifiManager, and exactly 23 reads the wlan0 address file.
            if (sdkVer >= 24) {
                //7.0以上
                try {
                    List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : all) {
                        // Only the interface named wlan0, in any case, is used; the first match
                        // returns.
                        if (!nif.getName().equalsIgnoreCase("wlan0")) {
                            continue;
                        }

                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits plus a colon, and the
                            // last colon is removed. For example, bytes 0x1A, 0x2B give "1A:2B".
                            res1.append(String.format("%02X:", b));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        macSerial = res1.toString();
                        return macSerial;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached when no wlan0 interface exists or the scan throws.
                return "02:00:00:00:00:00";
            } else if (sdkVer < 23) {
                //6.0以下
                if (context == null) {
                    return macSerial;
                }
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null) {
                    return macSerial;
                }
                WifiInfo info;
                try {
                    info = wifi.getConnectionInfo();
                } catch (Exception e) {
                    info = null;
                }
                if (info == null) {
                    // Unlike the other branches, this returns null when no connection info is
                    // available; buildReport turns that into an empty string.
                    return null;
                }
                macSerial = info.getMacAddress();
                if (!TextUtils.isEmpty(macSerial)) {
                    macSerial = macSerial.toUpperCase(Locale.ENGLISH);
                }
                return macSerial;
            } else {
                //6.0-7.0之间
                macSerial = "02:00:00:00:00:00";

                try {
                    //串流、文本操作类
                    BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")));
                    String line = br.readLine();

                    // Returns the file's first line as read, which is null for an empty file.
                    return line;
                } catch (IOException e) {
                    e.printStackTrace();
                    return macSerial;
                }
            }
        }
        return "";
    }



    /**
     * 字符串转对象
     *
     * @param object    json字符串
     * @param classType 目标类型
     * @return Object
     */
    public static <T> T fromJson(String object, Class<T> classType) {
        // Returns null for an empty string or unparseable JSON; callers such as sendReport and
        // cacheReport check for null.
        T obj = null;
        try {
            if (!TextUtils.isEmpty(object)) {
                Gson gson = new GsonBuilder().create();
                obj = gson.fromJson(object, classType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 对象转Json串
     *
     * @param object 实体对象
     * @return String
     */
    public static <T> String toJson(T object) {
        // 空对象时抛出NullPointerException
        object.getClass();
        // serializeNulls keeps null fields in the output as JSON nulls instead of dropping them,
        // and a Gson failure returns an empty string.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String jsonValue = "";
        try {
            jsonValue = gson.toJson(object);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return jsonValue;
    }
}
