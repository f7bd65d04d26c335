/*
 * Handles the result of a Weibo OAuth authorization and turns the token into one of two flows,
 * chosen by the status passed to the constructor: status 1 logs in to AVOS Cloud with the Weibo
 * data, and status 2 links the Weibo account to the signed-in user. Both flows share one authData
 * map built from the token's uid and access token. On login, a user with no nickname triggers a
 * Weibo user-info request, which requestListener turns into a saved profile before MainActivity
 * opens. A user with a nickname goes straight to MainActivity. The context must be an Activity,
 * because each successful flow casts it and finishes it.
 */
package com.oblevik.pet.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.sns.SNS;
import com.avos.sns.SNSType;
import com.oblevik.pet.MainActivity;
import com.oblevik.pet.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SinaAuthListener implements WeiboAuthListener {
    /**
     * Log tag for every message this listener writes.
     */
    private static String TAG = SinaAuthListener.class.getSimpleName();

    private Context context;
    /**
     * Selects the flow after a valid token: 1 logs in, 2 binds, and any other value does nothing
     * once the token is valid.
     */
    private int status;

    public SinaAuthListener(Context context, int status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public void onComplete(Bundle values) {
        final Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
        // An invalid session skips both flows and only shows the failure toast in the else branch.
        if (accessToken.isSessionValid()) {
            final String uid = accessToken.getUid();
            String token = accessToken.getToken();

            // The same map serves as login credentials in the status 1 flow and as link data in
            // the status 2 flow.
            final Map<String, Object> authData = new HashMap<String, Object>();
            authData.put("snsType", SNSType.AVOSCloudSNSSinaWeibo);
            authData.put("userId", uid);
            authData.put("access_token", token);

            if (status == 1) {
                SNS.loginWithAuthData(authData, new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser avUser, AVException e) {
                        if (e != null) {
                            Toast.makeText(context, "微博登录失败，请重试!", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "微博登录失败", e);
                            return;
                        }
                        String nickname = avUser.getString("nickname");

                        // A missing or empty nickname marks an account whose profile is not filled
                        // yet, so the Weibo profile is fetched to fill it before the main screen
                        // opens.
                        if (nickname == null || nickname.equals("")) {
                            UsersAPI usersAPI = new UsersAPI(context, accessToken.getToken(), accessToken);
                            // The uid must be a numeric string here, because it is parsed into the
                            // long id that the user-info request takes.
                            usersAPI.show(Long.parseLong(accessToken.getUid()), requestListener);

                        } else {
                            context.startActivity(new Intent().setClass(context, MainActivity.class));
                            ((Activity) context).finish();
                        }
                    }
                });
            } else if (status == 2) {
                // Finds any user whose stored Weibo authData already carries this uid.
                AVQuery<AVObject> avQuery = new AVQuery<AVObject>("_User");
                avQuery.whereEqualTo("authData.weibo.uid", uid);
                avQuery.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        if (e != null) {
                            Toast.makeText(context, "网络错误，请稍后再试", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "authData。weibo.uid查询失败", e);
                            return;
                        }
                        // A match means the Weibo account already belongs to some user, so linking
                        // stops; it goes ahead only with zero matches.
                        if (list.size() > 0) {
                            Toast.makeText(context, "该帐号已绑定过，不能重复绑定", Toast.LENGTH_LONG).show();
                        } else {
                            // Links the Weibo data to whichever user is currently signed in, then
                            // closes the screen on success.
                            SNS.associateWithAuthData(AVUser.getCurrentUser(), authData, new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e != null) {
                                        Log.e(TAG, "微博绑定失败", e);
                                        Toast.makeText(context, "绑定失败，稍后再试", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, "绑定成功", Toast.LENGTH_LONG).show();
                                        ((Activity) context).finish();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // The authorization code from the bundle is added to the message only when it is
            // non-empty.
            String code = values.getString("code");
            String message = "weibosdk_demo_toast_auth_failed";
            if (!TextUtils.isEmpty(code)) {
                message = message + "\nObtained the code: " + code;
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    // Fills in the profile of a new user from the Weibo user info, then opens the main screen
    private RequestListener requestListener = new RequestListener() {
        @Override
        public void onWeiboException(WeiboException exception) {
            Log.e(TAG, "requestListener.onWeiboException", exception);
            Toast.makeText(context, "网络错误，请稍后再试", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(String response) {
            // Gender becomes 1 when the response says "m", and 2 for any other value, including
            // "f".
            String nickname;
            String avatar;
            int gender;
            // A null response does nothing, with no toast and no log.
            if (response != null) {
                try {
                    Toast.makeText(context, "登陆成功", Toast.LENGTH_SHORT).show();
                    JSONObject json = new JSONObject(response);
                    nickname = json.get("name").toString();
                    avatar = json.get("avatar_large").toString();
                    if (json.get("gender").toString().equals("m")) {
                        gender = 1;
                    } else {
                        gender = 2;
                    }

                    // Writes to the current user, so a user must already be signed in; in the
                    // status 1 flow that is the user the login call just returned.
                    AVUser avUser = AVUser.getCurrentUser();
                    avUser.put("avatar", avatar);
                    avUser.put("nickname", nickname);
                    avUser.put("gender", gender);

                    avUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                Toast.makeText(context, context.getString(R.string.str_load_failed), Toast.LENGTH_LONG).show();
                                Log.e(TAG, "confirmUserInfo error", e);
                            } else {
                                context.startActivity(new Intent().setClass(context, MainActivity.class));
                                ((Activity) context).finish();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Parse or save-setup errors are only logged, so the user sees no failure
                    // message and stays on the screen.
                    Log.e(TAG, "weibo RequestListener onComplete", e);
                }
            }
        }
    };

    @Override
    public void onWeiboException(WeiboException e) {
        // Authorization errors are logged only, with no toast.
        Log.e(TAG, "SinaAuthListener.onWeiboException", e);
    }

    /**
     * Cancelling the authorization shows nothing and leaves the screen as it is.
     */
    @Override
    public void onCancel() {
    }
}
