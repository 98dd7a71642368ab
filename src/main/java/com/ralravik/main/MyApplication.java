/*
 * Application subclass that keeps a static reference to itself for code without a Context and
 * creates the shared pillow connection once at startup.
 */
package com.ralravik.main;

import android.app.Application;

import com.ralravik.utils.SpUtils;
import com.renledex.pillowsdk.bluetooth.PillowHelper;

/**
 * 应用入口：单例，登录令牌存放在 SpUtils 的 "token" 键里
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    /**
     * 智能枕头的连接，枕头各界面共用
     */
    public static PillowHelper pillowHelper;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        pillowHelper = PillowHelper.getInstance(this);
    }

    /**
     * 令牌不缓存：注册、退出和令牌失效都直接写 SpUtils 的 "token"，这里读写的是同一个键
     */
    public String getToken() {
        // Returns "" when no token has been stored, so callers test for empty rather than null.
        return SpUtils.getString(this, "token", "");
    }

    public void setToken(String token) {
        SpUtils.put("token", token);
    }
}
