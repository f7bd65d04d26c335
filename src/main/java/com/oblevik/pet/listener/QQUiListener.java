/*
 * Handles the result of QQ authorization and then either signs in or links the QQ account to the
 * signed-in user, depending on the status passed at construction. onComplete reads the access
 * token, open id and expiry from the JSON response, stores them on the shared Tencent instance,
 * and builds the auth data map sent to the SNS calls. Status 1 signs in; if the account has no
 * nickname, getUserInfo fetches the QQ profile and saves nickname, avatar and gender before
 * MainActivity opens. Status 2 first checks that no user already holds this open id, and only then
 * links it. The success paths cast the context to Activity to finish it.
 */
package com.oblevik.pet.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.R;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * QQ授权后获取openId和token
 */
public class QQUiListener implements IUiListener {
    private static String TAG = QQUiListener.class.getSimpleName();
    //上下文
    private Context context;
    /**
     * 1 selects sign-in and 2 selects linking. Any other value makes onComplete only store the
     * token.
     */
    private int status;

    public QQUiListener(Context context, int status) {
        this.context = context;
        this.status = status;
    }

    @Override
    public void onComplete(Object object) {
        //通过JSON获取access_token
        String token = null;
        String openId = null;
        JSONObject response = (JSONObject) object;
        // A missing key stops the reads at that point; values not yet read stay null, and the
        // steps below still run with them.
        try {
            token = response.getString("access_token");
            openId = response.getString("openid");
            String expires = response.getString("expires_in");
            // The token and openId are stored on the shared Tencent instance, because getUserInfo
            // later builds its request from getQQToken().
            PetApplication.mTencent.setAccessToken(token, expires);
            PetApplication.mTencent.setOpenId(openId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The map holds the SNS type, the open id as userId, and the token. The sign-in branch and
        // the link branch send this same map.
        Map<String, Object> authData = new HashMap<String, Object>();
        authData.put("snsType", SNSType.AVOSCloudSNSQQ);
        authData.put("userId", openId);
        authData.put("access_token", token);

        if (status == 1) {
            SNS.loginWithAuthData(authData, new LogInCallback<AVUser>() {
                @Override
                public void done(AVUser avUser, AVException e) {
                    if (e != null) {
                        Log.e(TAG, "QQ登录失败", e);
                    } else {
                        Toast.makeText(context, "成功", Toast.LENGTH_LONG).show();
                        // 用户没有昵称时拉取QQ用户信息
                        String name = avUser.getString("nickname");
                        // The QQ profile is fetched only when nickname is null or empty. Otherwise
                        // MainActivity opens straight away.
                        if (name == null || name.equals("")) {
                            getUserInfo();
                        } else {
                            context.startActivity(new Intent().setClass(
                                    context, MainActivity.class));
                            ((Activity) context).finish();
                        }
                    }
                }
            });
        } else if (status == 2) {
            // 判断是否已经绑定过别的帐号，如果已绑定则不能再绑定
            AVQuery<AVObject> query = new AVQuery<AVObject>("_User");
            // Searches all users for this open id. Any match, including the current user's own,
            // blocks the link.
            query.whereEqualTo("authData.qq.openid", openId);
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    if (e != null) {
                        Toast.makeText(context, "网络错误，请稍后再试", Toast.LENGTH_LONG).show();
                        Log.e(TAG, "authData.qq.openid 查询失败", e);
                    } else if (avObjects.size() > 0) {
                        Toast.makeText(context, "该帐号已绑定过，不能重复绑定", Toast.LENGTH_LONG).show();
                    } else {
                        // Links the auth data to whoever is currently signed in, so this branch
                        // needs a logged-in user.
                        SNS.associateWithAuthData(AVUser.getCurrentUser(), authData, new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e != null) {
                                    Log.e(TAG, "QQ绑定失败", e);
                                    Toast.makeText(context, "绑定失败，稍后再试", Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // The screen closes only after a successful link. A failed
                                    // link leaves it open with a toast.
                                    Toast.makeText(context, "绑定成功", Toast.LENGTH_LONG).show();
                                    ((Activity) context).finish();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onError(UiError uiError) {
        // Authorization failure and cancellation are only logged. No toast is shown and the screen
        // stays open.
        Log.e(TAG, "QQ授权失败:" + uiError);
    }

    @Override
    public void onCancel() {
        Log.e(TAG, "QQ授权取消");
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // The request is built from the token and open id that onComplete stored on mTencent.
        UserInfo info = new UserInfo(context, PetApplication.mTencent.getQQToken());
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object object) {
                try {
                    JSONObject response = (JSONObject) object;
                    String name = response.get("nickname").toString();
                    String avatar = response.get("figureurl_qq_2").toString();
                    int genderType;
                    // Gender text equal to 男 maps to 1; any other string maps to 2.
                    if (response.get("gender").toString().equals("男")) {
                        genderType = 1;
                    } else {
                        genderType = 2;
                    }
                    // The profile fields are saved onto the user that the SNS sign-in has just
                    // made current.
                    AVUser userBO = AVUser.getCurrentUser();
                    userBO.put("avatar", avatar);
                    userBO.put("nickname", name);
                    userBO.put("gender", genderType);
                    userBO.saveInBackground(new SaveCallback() {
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
                    // A missing profile key or a failed cast ends here with only a log line, so
                    // the user stays on the current screen.
                    Log.e(TAG, "IUiListener.Exception", e);
                }
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(context, "拉取QQ信息失败", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "IUiListener.onError" + uiError.errorMessage);
            }

            // Cancelling the profile request does nothing.
            @Override
            public void onCancel() {
            }
        });
    }
}
