// Stand-in for Qupai's com.duanqu.qupai.auth.AuthService: authorizes the app key and answers an access token for
// uploads on the main looper.
package com.duanqu.qupai.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AuthService {
    private static AuthService instance;

    private QupaiAuthListener listener;

    public static synchronized AuthService getInstance() {
        if (instance == null) {
            instance = new AuthService();
        }
        return instance;
    }

    public void setQupaiAuthListener(QupaiAuthListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores all its arguments and always succeeds with a random token, unlike Qupai's service,
     * which verifies the key and secret.
     */
    public void startAuth(Context context, String appKey, String appSecret, String space) {
        final QupaiAuthListener target = listener;
        final String accessToken = UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onAuthComplte(200, accessToken);
                }
            }
        });
    }
}
