// Stand-in for the Umeng social SDK's platform keys (com.umeng.socialize.PlatformConfig): the keys are only kept.
package com.umeng.socialize;

public class PlatformConfig {
    public static String sinaId, sinaSecret, sinaRedirectUrl, qqId, qqKey, weixinId, weixinSecret;

    public static void setSinaWeibo(String id, String secret, String redirectUrl) {
        sinaId = id;
        sinaSecret = secret;
        sinaRedirectUrl = redirectUrl;
    }

    public static void setQQZone(String id, String key) {
        qqId = id;
        qqKey = key;
    }

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }
}
