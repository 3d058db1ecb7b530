package cn.nt.lib.analytics;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * OAID 监听
 */
public final class OaidListener implements IIdentifierListener {
    @Override
    public void OnSupport(boolean supported, IdSupplier idSupplier) {
        // A null supplier counts as unsupported. Storing 0 stops getDeviceSupportOaid from
        // returning -1.
        if (!supported || idSupplier == null) {
            Logger.debug("该设备不支持获取oaid");
            AnalyticsPrefs.getInstance().setDeviceSupportOaid(0);
            return;
        }
        Logger.debug(supported + " == " + idSupplier.getOAID());
        // Support is committed before the OAID in a separate write, so a reader in between sees 1
        // with the previously stored OAID.
        AnalyticsPrefs.getInstance().setDeviceSupportOaid(1);
        AnalyticsPrefs.getInstance().setDeviceOaid(idSupplier.getOAID());

    }

}
