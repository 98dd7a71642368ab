// Stand-in for the WeChat SDK (com.tencent.mm.sdk, not served on Maven Central): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer: the request type it answers, an error code (0 is success) and the transaction. */
public abstract class BaseResp {

    /** The error codes WeChat answers with. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
        int ERR_BAN = -6;
    }

    public int errCode;
    public String transaction;

    public abstract int getType();
}
