// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served on Maven Central): who is told of WeChat's calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Receives what handleIntent finds in an intent from WeChat. */
public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
