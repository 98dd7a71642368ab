// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served on Maven Central): a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat; its type says which answer comes back (1 sign-in, 5 pay). */
public abstract class BaseReq {

    public abstract int getType();
}
