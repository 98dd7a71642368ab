// Stand-in for the QQ connect SDK (com.tencent.connect, not served on Maven Central): the signed-in
// QQ user's profile, answered on the main looper from the login a test set in Tencent.answerLogin.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** Reads the QQ profile ({nickname}) of the session the token belongs to. */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String nickname = Tencent.nicknameOf(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nickname == null) {
                    listener.onError(new UiError(100030, "token invalid", null));
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("nickname", nickname);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(json);
            }
        });
    }
}
