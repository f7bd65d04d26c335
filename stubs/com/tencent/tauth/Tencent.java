// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent: QQ sign-in. login answers on the main looper with the
// openid and access token of a stand-in QQ account, which a test chooses with setStandInAccount.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    /** Seconds a QQ access token lasts (90 days). */
    private static final String EXPIRES_IN = "7776000";

    private static String standInOpenId = "4A1C8E0F2B3D5A6978C1D2E3F4A5B6C7";
    private static String standInNickname = "QQ用户";
    private static String standInAvatarUrl = "http://127.0.0.1/standin/qq-avatar.png";
    private static String standInGender = "男";

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Chooses the QQ account that signs in: its openid, and the nickname, avatar URL (figureurl_qq_2) and
     * gender ("男" or "女") its profile answers.
     */
    public static synchronized void setStandInAccount(String openId, String nickname, String avatarUrl, String gender) {
        standInOpenId = openId;
        standInNickname = nickname;
        standInAvatarUrl = avatarUrl;
        standInGender = gender;
    }

    /** The profile QQ answers for openId, as get_user_info sends it; null when openId is not the stand-in account. */
    public static synchronized JSONObject standInProfile(String openId) {
        if (openId == null || !openId.equals(standInOpenId)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ret", 0);
            json.put("msg", "");
            json.put("nickname", standInNickname);
            json.put("figureurl_qq_1", standInAvatarUrl);
            json.put("figureurl_qq_2", standInAvatarUrl);
            json.put("gender", standInGender);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in the stand-in account; the listener gets the login answer on the main looper. */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            synchronized (Tencent.class) {
                response.put("ret", 0);
                response.put("openid", standInOpenId);
                response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                response.put("pay_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                response.put("expires_in", EXPIRES_IN);
                response.put("msg", "");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    /** The login has already answered through its listener, so there is nothing to hand on here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return qqToken;
    }
}
