// Stand-in for the QQ connect SDK (com.tencent.connect, not served on Maven Central): a QQ session's token.
package com.tencent.connect.auth;

/** The openid and access token of a QQ session. */
public class QQToken {
    private String openId;
    private String accessToken;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
