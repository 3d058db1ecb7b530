// 替身（stand-in）：MSA OAID SDK 的 IdSupplier，仅含本项目调用的成员；真实 SDK 由手机厂商服务提供，无法从仓库获取。
package com.bun.miitmdid.interfaces;

/**
 * 设备标识提供者
 */
public interface IdSupplier {

    String getOAID();
}
