// Stand-in for the QQ connect SDK (com.tencent.tauth, not served on Maven Central): how QQ answers.
package com.tencent.tauth;

/** Told how a QQ call ended: onComplete carries a JSONObject. */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
