/*
 * Data holder for a server reply, exposing a numeric code and message, used as the response type
 * for report uploads.
 */
package cn.nt.lib.analytics;

import java.io.Serializable;

/**
 * 通用响应bean
 */
public class AnalyticsCommonBean implements Serializable {

    public int code;
    public String msg;

    @Override
    public String toString() {
        return "AnalyticsCommonBean{" +
                "status=" + code +
                ", des='" + msg + '\'' +
                '}';
    }
}
