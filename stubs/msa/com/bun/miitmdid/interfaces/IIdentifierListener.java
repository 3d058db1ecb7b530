// 替身（stand-in）：MSA OAID SDK 的 IIdentifierListener，仅含本项目调用的成员；真实 SDK 由手机厂商服务提供，无法从仓库获取。
package com.bun.miitmdid.interfaces;

/**
 * 设备标识回调
 */
public interface IIdentifierListener {

    void OnSupport(boolean supported, IdSupplier idSupplier);
}
