// Stand-in for the LeanCloud SNS module's SNS: sign in with QQ / Weibo authData (the user holding that
// platform's id, or a new one), bind a platform to a user and unbind it. The app's authData map holds
// snsType, userId and access_token; a user keeps authData.qq {openid, access_token} or
// authData.weibo {uid, access_token}.
package com.avos.sns;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SNS {
    public static void loginWithAuthData(Map<String, Object> authData, final LogInCallback<AVUser> callback) {
        SNSType type = (SNSType) authData.get("snsType");
        AVUser user = null;
        AVException error = null;
        try {
            user = findUser(type, authData.get("userId"));
            if (user == null) {
                AVUser created = new AVUser();
                created.put("authData", withPlatform(null, type, authData));
                created.save();
                user = findUser(type, authData.get("userId"));
            } else {
                user.put("authData", withPlatform(user.get("authData"), type, authData));
                user.save();
            }
            AVUser.changeCurrentUser(user, true);
        } catch (AVException e) {
            error = e;
        }
        final AVUser result = user;
        final AVException resultError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    public static void associateWithAuthData(AVUser user, Map<String, Object> authData, SaveCallback callback) {
        SNSType type = (SNSType) authData.get("snsType");
        user.put("authData", withPlatform(user.get("authData"), type, authData));
        user.saveInBackground(callback);
    }

    public static void logout(AVUser user, SNSType type, SaveCallback callback) {
        Map<String, Object> platforms = withPlatform(user.get("authData"), type, null);
        platforms.remove(type.platform);
        user.put("authData", platforms);
        user.saveInBackground(callback);
    }

    private static AVUser findUser(SNSType type, Object id) throws AVException {
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.whereEqualTo("authData." + type.platform + "." + type.idKey, id);
        List<AVUser> users = query.find();
        return users.isEmpty() ? null : users.get(0);
    }

    /** A copy of a user's authData with the platform's entry made from the app's map (if given). */
    private static Map<String, Object> withPlatform(Object current, SNSType type, Map<String, Object> authData) {
        Map<String, Object> platforms = new HashMap<>();
        if (current instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) current).entrySet()) {
                platforms.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        if (authData != null) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(type.idKey, authData.get("userId"));
            entry.put("access_token", authData.get("access_token"));
            platforms.put(type.platform, entry);
        }
        return platforms;
    }
}
