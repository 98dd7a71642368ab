/*
 * Handles WeChat SDK callbacks sent to this activity. initView shows the result layout, builds a
 * registered API instance and passes it the launching intent, and onNewIntent does the same for
 * later intents. onResp handles type 1 (login authorization) responses by showing a status text,
 * posting the returned code on the default EventBus and finishing. Other responses whose
 * transaction starts with "share" show a share result and then finish after one second.
 */
package com.ralravik.wxapi;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.event.WechatAuthSuccessEvent;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

public class WXEntryActivity extends BaseActivity implements
        IWXAPIEventHandler {

    // IWXAPI 是第三方app和微信通信的openapi接口

    private IWXAPI api = null;

    private TextView tvMessage;

    @Override
    protected void initView() {
        // The layout is set and tvMessage is found before the intent is passed on, because the
        // response handler writes to tvMessage.
        setContentView(R.layout.activity_share_success);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = getWXApi(MyApplication.getInstance());
        // 将Intent传给api进行处理
        api.handleIntent(getIntent(), this);
    }

    /**
     * Creates a new instance on every call, using the given context and signature checking set to
     * true, and registers the app id before returning it.
     */
    public IWXAPI getWXApi(Context context) {
        IWXAPI api;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
        return api;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {

    }

    @Override
    protected void processClick(View v) {
    }

    /**
     * setIntent keeps getIntent in step with the newest intent. This relies on api having been set
     * in initView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * The activity closes whenever it comes back from being stopped, so it does not stay on the
     * back stack after the user returns.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        // 1: 授权登录的响应
        if (resp.getType() == 1) {
            String tempTV;
            // The cast is only done inside the type 1 branch.
            SendAuth.Resp aresp = (SendAuth.Resp) resp;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    tempTV = "授权成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    tempTV = "授权取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    tempTV = "授权被拒绝";
                    break;
                default:
                    tempTV = "授权已返回";
                    break;
            }
            // The event is posted for every errCode, not only ERR_OK, and it carries aresp.code
            // exactly as received.
            tvMessage.setText(tempTV);
            //返回code到登录界面
            WechatAuthSuccessEvent wechatAuthSuccessEvent = new WechatAuthSuccessEvent(aresp.code);
            EventBus.getDefault().post(wechatAuthSuccessEvent);
            WXEntryActivity.this.finish();
        } else if (resp.transaction.startsWith("share")) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                tvMessage.setText(R.string.share_success);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                tvMessage.setText(R.string.cancel_share);
            } else {
                tvMessage.setText(R.string.share_failed);
            }
            // Delaying finish by 1000 ms keeps the share result text on screen for one second.
            tvMessage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }


}
