// Stand-in for the QQ connect SDK (com.tencent.tauth, not served on Maven Central). There is no QQ
// here: login answers onCancel on the main looper unless a test set a login with answerLogin;
// then onComplete with {access_token, expires_in, openid}.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

/** The app's QQ session: sign-in and the token it gives. */
public class Tencent {
    private static volatile String[] answer;

    private final QQToken token = new QQToken();
    private long expiresAt;

    private Tencent() {
    }

    /** For tests only: the QQ user who signs in (null: the user cancels). */
    public static void answerLogin(String openId, String accessToken, String nickname) {
        answer = openId == null ? null : new String[]{openId, accessToken, nickname};
    }

    /** The nickname of the test's login when the token is its token, else null (used by UserInfo). */
    public static String nicknameOf(QQToken qqToken) {
        String[] a = answer;
        return a != null && a[0].equals(qqToken.getOpenId()) && a[1].equals(qqToken.getAccessToken())
                ? a[2] : null;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return token.getAccessToken() != null && token.getOpenId() != null
                && System.currentTimeMillis() < expiresAt;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final String[] a = answer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (a == null) {
                    listener.onCancel();
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("openid", a[0]);
                    json.put("access_token", a[1]);
                    json.put("expires_in", "7776000");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(json);
            }
        });
        return 0;
    }

    /** QQ's answer comes straight to the listener here, never through an activity result. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
        expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null);
        expiresAt = 0;
    }
}
