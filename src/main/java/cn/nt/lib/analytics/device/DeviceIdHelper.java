/*
 * Reads the ANDROID_ID secure setting as the device identifier and turns a null or empty value, or
 * any exception, into an empty string, so callers never receive null.
 */
package cn.nt.lib.analytics.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 设备ID获取
 */
public class DeviceIdHelper {

    /**
     * 获取设备ID（ANDROID_ID）
     *
     * @param context 上下文
     * @return String 没有或读取失败时返回空字符串
     */
    public static String getDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return TextUtils.isEmpty(androidId) ? "" : androidId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
