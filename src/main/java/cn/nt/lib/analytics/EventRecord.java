package cn.nt.lib.analytics;

/**
 * Holds one analytics event as strings: device identifiers, app and system details, the behavior,
 * the user id and two times. HttpClient.buildRequest turns an instance into the JSON body of its
 * POST, and puts an empty record in place of a null one. Every field is public and starts as null,
 * so any field that no setter touches stays null in the record.
 */
public class EventRecord {

    public String appid;
    public String android_id;
    public String imei;
    public String mac;
    public String oaid;
    public String ua;
    public String behavior;
    public String uid;
    /**
     * Both times are plain strings, so their format and unit are whatever the caller chose when
     * setting them; nothing here parses or checks them.
     */
    public String time_before;
    public String time_happen;
    public String system;
    public String system_version;
    public String device;
    public String channel;
    public String app_version;
    public String sdk_version;
    public String idfa;
    public String imei_o;

    /**
     * Setter names are camelCase while the fields keep their underscored names; only some fields
     * have getters, but since all are public they can also be read directly.
     */
    public void setSdkVersion(String sdk_version) {
        this.sdk_version = sdk_version;
    }


    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setAppVersion(String app_version) {
        this.app_version = app_version;
    }

    public void setSystemVersion(String system_version) {
        this.system_version = system_version;
    }


    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * The behavior string is stored as given, with no check against any fixed set of values.
     */
    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setTimeBefore(String time_before) {
        this.time_before = time_before;
    }

    public String getTimeHappen() {
        return time_happen;
    }

    public void setTimeHappen(String time_happen) {
        this.time_happen = time_happen;
    }


    public String getImeiO() {
        return imei_o;
    }

    public void setImeiO(String imei_o) {
        this.imei_o = imei_o;
    }


    public String getAndroidId() {
        return android_id;
    }

    public void setAndroidId(String android_id) {
        this.android_id = android_id;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }


    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }
}
