// Stand-in for the Alipay SDK (com.alipay.sdk.app, not resolvable here). There is no Alipay app
// here: a payment is cancelled and unpaid (6001) unless a test set another status with answerWith.
package com.alipay.sdk.app;

import android.app.Activity;

/** One Alipay payment, run off the main thread; pay returns Alipay's result string. */
public class PayTask {
    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus the next payments end with, e.g. "9000" (paid). */
    public static void answerWith(String status) {
        resultStatus = status;
    }

    public String pay(String orderInfo, boolean showLoading) {
        String status = resultStatus;
        return "resultStatus={" + status + "};memo={" + ("6001".equals(status) ? "用户取消" : "")
                + "};result={}";
    }
}
