// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served on Maven Central): makes the handle on
// WeChat. There is no WeChat here: each request is answered as WeChat answers, by starting the
// app's wxapi.WXEntryActivity (sign-in) or wxapi.WXPayEntryActivity (pay) with the answer in the
// intent; the answer is "user cancelled" unless a test set another with answerWith.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private static final String TYPE = "wx_stand_in_type";
    private static final String ERR_CODE = "wx_stand_in_err_code";
    private static final String AUTH_CODE = "wx_stand_in_auth_code";

    private static volatile int answerErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    private static volatile String answerAuthCode;

    private WXAPIFactory() {
    }

    /**
     * For tests only: the answer "WeChat" gives to the next requests, e.g. ERR_OK with a sign-in
     * code; the code goes with sign-in answers whose errCode is ERR_OK.
     */
    public static void answerWith(int errCode, String authCode) {
        answerErrCode = errCode;
        answerAuthCode = authCode;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /** Keeps the context untouched: callers create it in field initialisers, before it is attached. */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                final Intent answer = new Intent();
                String pkg = context.getPackageName();
                answer.setClassName(pkg, pkg + (req.getType() == 5
                        ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"));
                if (!(context instanceof Activity)) {
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                answer.putExtra(TYPE, req.getType());
                answer.putExtra(ERR_CODE, answerErrCode);
                if (answerErrCode == BaseResp.ErrCode.ERR_OK) {
                    answer.putExtra(AUTH_CODE, answerAuthCode);
                }
                // WeChat answers later, from its own screen
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(answer);
                    }
                });
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(TYPE)) {
                    return false;
                }
                final int type = intent.getIntExtra(TYPE, 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(AUTH_CODE);
                    resp = auth;
                } else {
                    resp = new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                }
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
