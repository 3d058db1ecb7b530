// 替身（stand-in）：MSA OAID SDK 的 MdidSdkHelper；真实 SDK 从手机厂商服务读取 OAID，此处改读系统属性 msa.oaid。
package com.bun.miitmdid.core;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * 初始化 SDK 并回调设备标识
 */
public class MdidSdkHelper {

    /**
     * @param context  上下文
     * @param isLogOn  是否打印日志
     * @param listener 回调
     * @return 0 表示调用成功
     */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        String oaid = System.getProperty("msa.oaid");
        if (TextUtils.isEmpty(oaid)) {
            listener.OnSupport(false, null);
        } else {
            listener.OnSupport(true, () -> oaid);
        }
        return 0;
    }
}
