// Stand-in for the QQ open SDK's com.tencent.connect.UserInfo: get_user_info for the token's openid, answered on the
// main looper with the stand-in account's nickname, avatar (figureurl_qq_2) and gender.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject profile = token.isSessionValid() ? Tencent.standInProfile(token.getOpenId()) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile != null) {
                    listener.onComplete(profile);
                } else {
                    listener.onError(new UiError(100030, "user not authorized", "openid or access token invalid"));
                }
            }
        });
    }
}
