// Stand-in for the LeanCloud Android SDK's AVCloud together with the app's ten cloud functions, run in
// process against LocalBackend. callFunction answers plain values (a comment's id, an upload token);
// rpcFunction answers AVObjects (checkVersion, updateStar).
package com.avos.avoscloud;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.qiniu.QiniuUploadServer;

public class AVCloud {
    /** At most this many stars are earned in one day. */
    private static final int DAILY_STAR_LIMIT = 10;

    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        run(name, params, callback);
    }

    public static <T> void rpcFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        run(name, params, callback);
    }

    @SuppressWarnings("unchecked")
    private static <T> void run(String name, Map<String, ?> params, final FunctionCallback<T> callback) {
        Object answer = null;
        AVException error = null;
        try {
            // The cloud function runs here on the calling thread, before this method returns, and
            // only the callback goes through LocalBackend.post. In the SDK the function runs on
            // the LeanCloud server and this call returns at once.
            answer = call(name, params == null ? new HashMap<String, Object>() : params);
        } catch (AVException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new AVException(AVException.SCRIPT_ERROR, name + ": " + e);
        }
        final T result = (T) answer;
        final AVException resultError = error;
        if (callback != null) {
            LocalBackend.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(result, resultError);
                }
            });
        }
    }

    private static Object call(String name, Map<String, ?> params) throws AVException {
        switch (name) {
            case "checkVersion":
                return checkVersion(((Number) params.get("appVersion")).intValue(), (String) params.get("appChannel"));
            case "getQiniuUploadToken":
                return QiniuUploadServer.uploadToken(params.get("bucket") + ":" + params.get("key"));
            case "addComment":
                return addComment(params);
            case "deleteComment":
                if (LocalBackend.delete("Comment", (String) params.get("commentId"))) {
                    LocalBackend.increment("Feed", (String) params.get("feedId"), "commentCount", -1);
                }
                return null;
            case "praise":
                praise(signedIn(), (String) params.get("feedId"), (String) params.get("userId"));
                return null;
            case "followUser":
                LocalBackend.follow(signedIn().getObjectId(), (String) params.get("userId"));
                return null;
            case "unfollowUser":
                LocalBackend.unfollow(signedIn().getObjectId(), (String) params.get("userId"));
                return null;
            case "likeIt":
                like(signedIn(), (String) params.get("petId"), true);
                return null;
            case "dislike":
                like(signedIn(), (String) params.get("petId"), false);
                return null;
            case "updateStar":
                return updateStar(signedIn());
            default:
                throw new AVException(AVException.SCRIPT_ERROR, "No cloud function " + name);
        }
    }

    private static AVUser signedIn() throws AVException {
        AVUser user = AVUser.getCurrentUser();
        if (user == null || user.getObjectId() == null) {
            throw new AVException(AVException.USER_DOESNOT_EXIST, "No signed-in user");
        }
        return user;
    }

    /**
     * From the newest VersionInfo row of the channel (versionCode, versionName, updateContent,
     * apkUrl, minVersion): updateCode 1 when the app is up to date, 2 when a newer version exists,
     * 3 when the app is below minVersion.
     */
    private static AVObject checkVersion(int appVersion, String channel) throws AVException {
        AVQuery<AVObject> query = AVQuery.getQuery("VersionInfo");
        query.whereEqualTo("channel", channel);
        query.orderByDescending("createdAt");
        List<AVObject> rows = query.find();
        AVObject answer = rows.isEmpty() ? new AVObject("VersionInfo") : rows.get(0);
        int code = 1;
        if (appVersion < answer.getInt("minVersion")) {
            code = 3;
        } else if (appVersion < answer.getInt("versionCode")) {
            code = 2;
        }
        answer.put("updateCode", code);
        return answer;
    }

    /** A Comment row (type, author, targetUser, content, feedId, brief, image); answers its id. */
    private static String addComment(Map<String, ?> params) throws AVException {
        AVObject comment = new AVObject("Comment");
        comment.put("type", params.get("type"));
        comment.put("author", AVObject.createWithoutData("_User", (String) params.get("authorId")));
        comment.put("targetUser", AVObject.createWithoutData("_User", (String) params.get("targetUserId")));
        comment.put("content", params.get("content"));
        comment.put("feedId", params.get("feedId"));
        comment.put("brief", params.get("brief"));
        if (params.get("image") != null) {
            comment.put("image", params.get("image"));
        }
        comment.save();
        LocalBackend.increment("Feed", (String) params.get("feedId"), "commentCount", 1);
        return comment.getObjectId();
    }

    /** A Praise row (user, feed, targetUser: the feed's author) once per user and feed. */
    private static void praise(AVUser user, String feedId, String authorId) throws AVException {
        AVObject feed = AVObject.createWithoutData("Feed", feedId);
        AVQuery<AVObject> query = AVQuery.getQuery("Praise");
        query.whereEqualTo("user", user);
        query.whereEqualTo("feed", feed);
        if (query.count() == 0) {
            AVObject praise = new AVObject("Praise");
            praise.put("user", user);
            praise.put("feed", feed);
            praise.put("targetUser", AVObject.createWithoutData("_User", authorId));
            praise.save();
            LocalBackend.increment("Feed", feedId, "praiseCount", 1);
        }
    }

    /** A Like row (user, pet) made or removed, with the pet's and the user's likeCount. */
    private static void like(AVUser user, String petId, boolean like) throws AVException {
        AVObject pet = AVObject.createWithoutData("Pet", petId);
        AVQuery<AVObject> query = AVQuery.getQuery("Like");
        query.whereEqualTo("user", user);
        query.whereEqualTo("pet", pet);
        List<AVObject> rows = query.find();
        if (like == !rows.isEmpty()) {
            return; // already liked, or not liked
        }
        if (like) {
            AVObject row = new AVObject("Like");
            row.put("user", user);
            row.put("pet", pet);
            row.save();
        } else {
            for (AVObject row : rows) {
                LocalBackend.delete("Like", row.getObjectId());
            }
        }
        LocalBackend.increment("Pet", petId, "likeCount", like ? 1 : -1);
        LocalBackend.increment("_User", user.getObjectId(), "likeCount", like ? 1 : -1);
    }

    /** One more star for a post, up to DAILY_STAR_LIMIT a day; answers the user (star, todayStarCount). */
    private static AVObject updateStar(AVUser user) throws AVException {
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.whereEqualTo("objectId", user.getObjectId());
        List<AVUser> rows = query.find();
        if (rows.isEmpty()) {
            throw new AVException(AVException.USER_DOESNOT_EXIST, "No user " + user.getObjectId());
        }
        AVUser stored = rows.get(0);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        int todayCount = today.equals(stored.getString("starDay")) ? stored.getInt("todayStarCount") : 0;
        if (todayCount < DAILY_STAR_LIMIT) {
            stored.put("star", stored.getInt("star") + 1);
            todayCount++;
        }
        stored.put("todayStarCount", todayCount);
        stored.put("starDay", today);
        stored.save();
        return stored;
    }
}
