package cn.nt.lib.analytics;

import java.io.Serializable;

/**
 * A parsed response that carries temporary STS credentials in data. It extends AnalyticsCommonBean
 * so that it can serve as the response type given to HttpClient.send.
 */
public class StsResponse extends AnalyticsCommonBean implements Serializable {

    public Credentials data;

    public Credentials getData() {
        return data;
    }

    public static class Credentials implements Serializable {

        /**
         * StatusCode has no getter and is read directly from the field.
         */
        public Integer StatusCode;

        /**
         * STS临时授权 AccessKeyId
         */
        public String AccessKeyId;

        /**
         * STS临时授权 AccessKeySecret
         */
        public String AccessKeySecret;

        /**
         * STS临时授权 过期时间
         */
        public String Expiration;

        /**
         * STS临时授权 SecurityToken
         */
        public String SecurityToken;

        public String getAccessKeyId() {
            return AccessKeyId;
        }

        public String getAccessKeySecret() {
            return AccessKeySecret;
        }

        public String getExpiration() {
            return Expiration;
        }

        public String getSecurityToken() {
            return SecurityToken;
        }
    }
}
