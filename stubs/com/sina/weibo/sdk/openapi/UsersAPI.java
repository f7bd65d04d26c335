// Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.UsersAPI: users/show, answered on the main looper with the
// stand-in Weibo account's profile (name, avatar_large, gender).
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * Answers from SsoHandler.standInProfile on the main looper and sends no request, unlike the
     * SDK, which calls Weibo's users/show over HTTP.
     */
    public void show(long uid, final RequestListener listener) {
        final String profile = accessToken != null && accessToken.isSessionValid() ? SsoHandler.standInProfile(uid) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile != null) {
                    listener.onComplete(profile);
                } else {
                    listener.onWeiboException(new WeiboException("{\"error\":\"User does not exists!\",\"error_code\":20003}"));
                }
            }
        });
    }
}
