// Stand-in for QQ's sign-in SDK (not served by any registry): the token of a QQ session.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String accessToken;
    private String openId;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * The expiry is ignored, so sessions never lapse here, unlike the QQ SDK's token.
     */
    public void setAccessToken(String accessToken, String expiresInSeconds) {
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null;
    }
}
