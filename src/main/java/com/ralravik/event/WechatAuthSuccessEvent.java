/*
 * Event object that carries the authorization code from a WeChat authorization, read back through
 * getCode.
 */
package com.ralravik.event;

/**
 * 微信授权返回：带回授权 code，登录界面用它换取 access_token
 */
public class WechatAuthSuccessEvent {

    private String code;

    public WechatAuthSuccessEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
