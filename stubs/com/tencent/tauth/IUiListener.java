// Stand-in for the QQ open SDK's com.tencent.tauth.IUiListener: the answer of a login or an open API call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
