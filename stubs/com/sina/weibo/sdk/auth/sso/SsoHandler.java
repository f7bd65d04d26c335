// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler: Weibo authorization. authorize answers on the
// main looper with the uid and access token of a stand-in Weibo account, which a test chooses with setStandInAccount.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class SsoHandler {
    /** Seconds a Weibo access token lasts. */
    private static final String EXPIRES_IN = "157679999";

    private static String standInUid = "5830217746";
    private static String standInName = "微博用户";
    private static String standInAvatarLarge = "http://127.0.0.1/standin/weibo-avatar.jpg";
    private static String standInGender = "m";

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /**
     * Chooses the Weibo account that authorizes: its numeric uid, and the name, avatar_large URL and gender
     * ("m", "f" or "n") its profile answers.
     */
    public static synchronized void setStandInAccount(String uid, String name, String avatarLarge, String gender) {
        standInUid = uid;
        standInName = name;
        standInAvatarLarge = avatarLarge;
        standInGender = gender;
    }

    /** The profile users/show answers for uid; null when uid is not the stand-in account. */
    public static synchronized String standInProfile(long uid) {
        if (!String.valueOf(uid).equals(standInUid)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", uid);
            json.put("idstr", standInUid);
            json.put("screen_name", standInName);
            json.put("name", standInName);
            json.put("profile_image_url", standInAvatarLarge);
            json.put("avatar_large", standInAvatarLarge);
            json.put("gender", standInGender);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Authorizes the stand-in account; the listener gets the token bundle on the main looper. */
    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        synchronized (SsoHandler.class) {
            values.putString("uid", standInUid);
        }
        values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
        values.putString("refresh_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", EXPIRES_IN);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** The authorization has already answered through its listener, so there is nothing to hand on here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
