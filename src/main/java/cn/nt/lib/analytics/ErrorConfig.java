package cn.nt.lib.analytics;

/**
 * 异常时间过滤配置
 */
public class ErrorConfig {

    /**
     * 异常时间间隔过滤(默认5秒)
     */
    public static int errorTime = 5;
}
