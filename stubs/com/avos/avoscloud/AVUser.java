// Stand-in for the LeanCloud Android SDK's AVUser: a row of _User, the signed-in (current) user, the
// QQ / Weibo tokens kept in its authData, and the followee / follower queries.
package com.avos.avoscloud;

import java.util.Map;

public class AVUser extends AVObject {
    private static AVUser currentUser;

    public AVUser() {
        super();
    }

    public static AVUser getCurrentUser() {
        return currentUser;
    }

    public static <T extends AVUser> T getCurrentUser(Class<T> clazz) {
        return clazz.cast(currentUser);
    }

    /** Makes user the signed-in user (null signs out). */
    public static void changeCurrentUser(AVUser user, boolean save) {
        currentUser = user;
    }

    public static void logOut() {
        currentUser = null;
    }

    public String getQQWeiboToken() {
        return authToken("qq");
    }

    public String getSinaWeiboToken() {
        return authToken("weibo");
    }

    private String authToken(String platform) {
        Object authData = get("authData");
        Object entry = authData instanceof Map ? ((Map<?, ?>) authData).get(platform) : null;
        Object token = entry instanceof Map ? ((Map<?, ?>) entry).get("access_token") : null;
        return token == null ? null : token.toString();
    }

    /** Users that userObjectId follows: _Followee rows (user, followee), answered as the followees. */
    public static <T extends AVUser> AVQuery<T> followeeQuery(String userObjectId, Class<T> clazz) {
        return fellowQuery("_Followee", "followee", userObjectId);
    }

    /** Users that follow userObjectId: _Follower rows (user, follower), answered as the followers. */
    public static <T extends AVUser> AVQuery<T> followerQuery(String userObjectId, Class<T> clazz) {
        return fellowQuery("_Follower", "follower", userObjectId);
    }

    private static <T extends AVUser> AVQuery<T> fellowQuery(String className, String key, String userObjectId) {
        AVQuery<T> query = new AVQuery<>(className);
        query.whereEqualTo("user", createWithoutData("_User", userObjectId));
        query.resultKey = key;
        return query;
    }
}
