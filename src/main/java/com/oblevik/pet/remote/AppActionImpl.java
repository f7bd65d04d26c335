/*
 * Assembles LeanCloud queries for users, pets, feeds, comments, praises, medals, tasks,
 * notifications and version info, plus unsaved feed and feedback objects, and hands them back to
 * callers to run. Every paged list uses the same rule, skip = page * limit, so page is zero-based.
 * Many queries use NETWORK_ELSE_CACHE with a five-day cache age, so a failed network read can fall
 * back to a stored result. Related rows are pulled in with include, so callers receive authors,
 * pets and pet masters already filled in. saveUserInfo is the one method that touches the UI,
 * through toasts, a progress dialog, an EventBus post and finishing the Activity.
 */
package com.oblevik.pet.remote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Builds LeanCloud queries and unsaved objects; callers run and save them. Only saveUserInfo
 * saves, the current user's profile. Methods that read AVUser.getCurrentUser() need a logged-in
 * user, or they throw a NullPointerException.
 */
public class AppActionImpl implements AppAction {
    /**
     * Log tag used when the profile save in saveUserInfo fails.
     */
    private static String TAG=AppActionImpl.class.getSimpleName();

    @Override
    public AVQuery<AVUser> queryUser(String userId, AVQuery.CachePolicy cachePolicy) {
        // Matches on objectId, so at most one user comes back. The caller decides how cached
        // results are used through cachePolicy.
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.setCachePolicy(cachePolicy);
        query.whereEqualTo("objectId", userId);
        return query;
    }

    @Override
    public AVQuery<AVUser> queryHotUser() {
        // No limit is set, so the number of rows returned is the library default. Users with the
        // most exp come first.
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        query.orderByDescending("exp");
        return query;
    }

    /**
     * 获取推荐用户
     */
    @Override
    public AVQuery<AVUser> queryRecommendUser(int limit) {
        // Ranks recommended users by exp, with newer accounts first among equal exp. It leaves out
        // the current user and the staff account. No cache policy is set here, unlike the other
        // user lists.
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.orderByDescending("exp");
        query.whereNotEqualTo("objectId", AVUser.getCurrentUser().getObjectId());
        query.whereNotEqualTo("userId", UserUtil.STAFF_USER_ID);
        query.whereEqualTo("recommend", true);
        query.addDescendingOrder("createdAt");
        query.setLimit(limit);
        return query;
    }

    @Override
    public AVQuery<PetBO> queryPetList(AVUser user) {
        // Returns every pet whose master pointer is the given user, newest first. Including master
        // fills in the owner on each result.
        AVQuery<PetBO> query = AVQuery.getQuery(PetBO.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.include("master");
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        query.whereEqualTo("master", user);
        query.orderByDescending("createdAt");
        return query;
    }

    @Override
    public AVQuery<PetBO> queryPet(String objectId) {
        // Matches on objectId, so at most one pet comes back, with its master filled in.
        AVQuery<PetBO> query = AVQuery.getQuery(PetBO.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        query.include("master");
        query.whereEqualTo("objectId", objectId);
        return query;
    }

    @Override
    public AVQuery<AVUser> queryAttOrFansList(String userId, String relationType) {
        // Starts from the followee query, so any relationType other than "followee" or "follower"
        // still lists the people userId follows. A null relationType throws at the equals call.
        // The same string is then used as the include key, filling in the followee or follower
        // user on each row.
        AVQuery<AVUser> query = AVUser.followeeQuery(userId, AVUser.class);
        if (relationType.equals("followee")) {
            query = AVUser.followeeQuery(userId, AVUser.class);
        } else if (relationType.equals("follower")) {
            query = AVUser.followerQuery(userId, AVUser.class);
        }
        query.include(relationType);
        query.orderByDescending("createdAt");
        return query;
    }

    @Override
    public AVQuery<AVUser> queryFollowee(AVUser user, String currentUserId) {
        // Followee rows for currentUserId, narrowed to the single followed user.
        AVQuery<AVUser> query = AVUser.followeeQuery(currentUserId, AVUser.class);
        // A non-empty result means currentUserId already follows user.
        query.whereEqualTo("followee", user);
        return query;
    }

    @Override
    public AVQuery<CommentBO> queryComment(int limit,int page) {
        // Two branches are ORed together: comments the current user wrote and comments aimed at
        // the current user. The combined list is paged; for example, page 2 with limit 20 skips 40
        // rows and returns rows 41 to 60, newest first. Both author and targetUser are filled in.
        AVQuery<CommentBO> authorQuery = AVQuery.getQuery(CommentBO.class);
        authorQuery.whereEqualTo("author", AVUser.getCurrentUser());
        AVQuery<CommentBO> targetQuery = AVQuery.getQuery(CommentBO.class);
        targetQuery.whereEqualTo("targetUser", AVUser.getCurrentUser());
        List<AVQuery<CommentBO>> queries = new ArrayList<>();
        queries.add(authorQuery);
        queries.add(targetQuery);
        AVQuery<CommentBO> mainQuery = AVQuery.or(queries);
        mainQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        mainQuery.orderByDescending("createdAt");
        mainQuery.include("author");
        mainQuery.include("targetUser");
        mainQuery.setLimit(limit);
        mainQuery.setSkip(page * limit);
        mainQuery.orderByDescending("createdAt");
        mainQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        return mainQuery;
    }

    @Override
    public void saveUserInfo(final Context context, String nickname, int gender, final SweetAlertDialog pDialog) {
        // Checks run in order: an empty nickname shows a toast and nothing is saved. A null
        // nickname throws here.
        if (nickname.length() == 0) {
            Toast.makeText(context, context.getString(R.string.str_nickname_cantnot_empty), Toast.LENGTH_LONG)
                    .show();
        } else if (nickname.length() > 2131427334) {
            Toast.makeText(context, context.getString(R.string.str_nickname_is_too_long), Toast.LENGTH_LONG).show();
        } else {
            // The dialog is shown before the background save and dismissed in the callback on both
            // success and failure. A gender of 0 leaves the stored gender unchanged.
            AVUser currentUser = AVUser.getCurrentUser();
            pDialog.show();
            if (gender != 0) {
                currentUser.put("gender", gender);
            }
            currentUser.put("nickname", nickname);
            currentUser.saveInBackground(new SaveCallback() {//保存到服务器
                @Override
                public void done(AVException e) {
                    pDialog.dismiss();
                    if (e != null) {
                        Log.e(TAG, "userinfo error", e);
                        // On failure the screen stays open, so the user can try again.
                        Toast.makeText(context, context.getString(R.string.str_modification), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Subscribers are notified before the screen closes. context must be an
                        // Activity, or the cast below throws.
                        EventBus.getDefault().post(new EventBase(EventBase.UPDATE_USER));
                        ((Activity) context).finish();
                    }
                }
            });
        }
    }

    @Override
    public AVQuery<AVObject> queryPetCount() {
        // Filters Pet rows by the current user as master, with no ordering, paging or cache
        // policy.
        AVQuery<AVObject> query = AVQuery.getQuery("Pet");
        query.whereEqualTo("master", AVUser.getCurrentUser());
        return query;
    }

    @Override
    public AVQuery<FeedBD> queryPetFeedById(String petId, int type,int page,int limit) {
        // Builds a pointer to the pet from its id alone, without fetching it, and matches feeds of
        // the given type posted about that pet. The author, pet and praise fields are all filled
        // in.
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.whereEqualTo("type", type);
        query.whereEqualTo("pet", AVObject.createWithoutData("Pet", petId));
        query.include("author");
        query.include("pet");
        query.include("praise");
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.orderByDescending("createdAt");
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        return query;
    }

    @Override
    public AVQuery<FeedBD> queryUserTrendById(String userId, int type,int page,int limit) {
        // The include depends on type: type 1 fills in the author and type 2 fills in the pet. The
        // query always filters by type and by the author pointer built from userId.
        String include = null;
        if (type == 1) {
            include = "author";
        } else if (type == 2) {
            include = "pet";
        }
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        query.include(include);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("type", type);
        query.whereEqualTo("author", AVObject.createWithoutData("_User", userId));
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.orderByDescending("createdAt");
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        return query;
    }

    @Override
    public AVQuery<FeedBD> queryUserAllFeedById(String userId,int page,int limit) {
        // Returns all of the user's feeds regardless of type. Including pet.master fills in both
        // the pet and its owner in one step.
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        query.include("author");
        query.include("pet.master");
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo("author", AVObject.createWithoutData("_User", userId));
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.orderByDescending("createdAt");
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        return query;
    }

    @Override
    public AVQuery<FeedBD> queryFeed(int page, int limit, int type) {
        // Returns only recommended feeds whose contentType is greater than 1. A type of 0 leaves
        // out the type filter, so every feed type is mixed together.
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.include("author");
        query.include("pet.master");
        query.include("praise");
        // 只取推荐的动态
        query.whereEqualTo("recommend", true);
        query.whereGreaterThan("contentType", 1);
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.orderByDescending("createdAt");
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        if (type != 0) {
            query.whereEqualTo("type", type);
        }
        return query;
    }

    @Override
    public AVQuery<AVObject> queryTaskList() {
        // Returns every Task row, newest first, with no filter or paging.
        AVQuery query = AVQuery.getQuery("Task");
        query.orderByDescending("createdAt");
        return query;
    }

    @Override
    public AVQuery<AVObject> queryTaskMyList() {
        // Also has no user filter, so it returns the same rows as queryTaskList.
        AVQuery query = AVQuery.getQuery("Task");
        query.orderByDescending("createdAt");
        return query;
    }

    @Override
    public FeedBD sendFeed(String content, int type, int contentType, PetBO pet, String imageUrl, String videoUrl, long duration) {
        // Builds a feed without saving it. The caller must save it. Null URLs and a duration of 0
        // or less are left out rather than stored. The pet is attached only for type 2, so a pet
        // passed with any other type is dropped.
        FeedBD feed = new FeedBD();
        if (imageUrl != null) {
            feed.put("imageUrl", imageUrl);
        }
        if (videoUrl != null) {
            feed.put("videoUrl", videoUrl);
        }
        if (duration > 0) {
            feed.put("videoDuration", duration);
        }
        if (type == 2) {
            feed.setPet(pet);
        }
        feed.setAuthor(AVUser.getCurrentUser());
        feed.setContent(content);
        feed.put("contentType", contentType);
        feed.setType(type);
        return feed;
    }

    @Override
    public AVQuery<FeedBD> queryFriendFeed(int type, int page, int limit) {
        // inner lists the current user's followee rows. A feed passes the first branch when its
        // author is the followee on one of those rows, and the second branch when its author
        // matches the row's user key. If the user follows nobody, inner is empty and neither
        // branch matches.
        String userId = AVUser.getCurrentUser().getObjectId();
        List<AVQuery<FeedBD>> friendQueries = new ArrayList<>();
        AVQuery<AVUser> inner = AVUser.followeeQuery(userId, AVUser.class);
        AVQuery<FeedBD> followeeMatchQuery = AVQuery.getQuery(FeedBD.class);
        followeeMatchQuery.whereMatchesKeyInQuery("author", "followee", inner);
        AVQuery<FeedBD> userMatchQuery = AVQuery.getQuery(FeedBD.class);
        userMatchQuery.whereMatchesKeyInQuery("author", "user", inner);
        friendQueries.add(followeeMatchQuery);
        friendQueries.add(userMatchQuery);
        AVQuery<FeedBD> friendMainQuery = AVQuery.or(friendQueries);
        friendMainQuery.include("author");
        friendMainQuery.include("pet.master");
        friendMainQuery.include("pet");
        friendMainQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        friendMainQuery.setLimit(limit);
        friendMainQuery.setSkip(page * limit);
        friendMainQuery.orderByDescending("createdAt");
        friendMainQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(5));
        return friendMainQuery;
    }

    @Override
    public AVQuery<FeedBD> queryFeedById(String feedId) {
        // Matches on objectId, so at most one feed comes back, with its author and its pet's
        // master filled in.
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        query.whereEqualTo("objectId", feedId);
        query.include("author");
        query.include("pet.master");
        return query;
    }

    @Override
    public AVQuery<AVObject> queryMedal() {
        // Medals are matched by the current user's id as a string, not by a user pointer.
        AVQuery<AVObject> query = AVQuery.getQuery("UserMedal");
        query.whereEqualTo("userId", AVUser.getCurrentUser().getObjectId());
        return query;
    }

    @Override
    public AVQuery<AVObject> queryPraiseUser(FeedBD feed) {
        // Lists the Praise rows for one feed, newest first, with the praising user filled in on
        // each row.
        AVQuery<AVObject> praiseQuery = AVQuery.getQuery("Praise");
        praiseQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        praiseQuery.orderByDescending("createdAt");
        praiseQuery.whereEqualTo("feed", feed);
        praiseQuery.include("user");
        return praiseQuery;
    }

    @Override
    public AVQuery<AVObject> queryIsPraise(FeedBD feed) {
        // Combines the current user with the feed. A non-empty result means the current user has
        // already praised this feed.
        AVQuery<AVObject> query = AVQuery.getQuery("Praise");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("feed", feed);
        return query;
    }

    @Override
    public AVObject submitFeedback(String content, int type) {
        // Returns an unsaved Feedback object tied to the current user. The caller must save it.
        AVObject feedback = new AVObject("Feedback");
        feedback.put("user", AVUser.getCurrentUser());
        feedback.put("content", content);
        feedback.put("type", type);
       return feedback;
    }

    @Override
    public AVQuery<AVObject> getLastVersionInfo(String curChannel) {
        // Only the channel is filtered. No ordering is set, so the order of rows matching one
        // channel is left to the server.
        AVQuery<AVObject> query = AVQuery.getQuery("VersionInfo");
        query.whereEqualTo("channel", curChannel);

        return query;
    }

    @Override
    public AVQuery<AVUser> queryContains(String value) {
        // Substring match on nickname, with no paging or ordering.
        AVQuery<AVUser>mainQuery= AVQuery.getQuery("_User");
        mainQuery.whereContains("nickname", value);
        return  mainQuery;
    }

    @Override
    public AVQuery<AVUser> queryUsersByCreateTime(int page, int limit) {
        // Lists users newest first, page by page, and always leaves out the staff account.
        AVQuery<AVUser> query = AVQuery.getQuery("_User");
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.orderByDescending("createdAt");
        query.whereNotEqualTo("userId", UserUtil.STAFF_USER_ID);
       return query;
    }

    @Override
    public AVQuery<AVObject> queryPraiseMeFeed(int page, int limit) {
        // Lists praises received by the current user on their content, leaving out the user's own
        // praises. Each row has the praiser and the feed's author filled in.
        AVQuery<AVObject> query = AVQuery.getQuery("Praise");
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.orderByDescending("createdAt");
        query.whereEqualTo("targetUser", AVUser.getCurrentUser());
        query.whereNotEqualTo("user", AVUser.getCurrentUser());
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.include("user");
        query.include("feed.author");
        return query;
    }

    @Override
    public AVQuery<AVObject> queryMyPraiseFeed(int page, int limit) {
        // Lists praises the current user gave. Rows with no targetUser are skipped. Each row has
        // the feed's author and its pet's master filled in.
        AVQuery<AVObject> query = AVQuery.getQuery("Praise");
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.orderByDescending("createdAt");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereExists("targetUser");
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.include("feed.author");
        query.include("feed.pet.master");
        return query;
    }

    @Override
    public AVQuery<AVObject> getNotification(AVUser user, int page, int limit) {
        // Personal notifications are type 1 and aimed at the given user. Broadcast notifications
        // are type 0 and go to everyone. Both sets are merged into one list, newest first, and
        // that combined list is paged.
        AVQuery<AVObject> personalQuery = AVQuery.getQuery("APPNotification");
        personalQuery.whereEqualTo("target", user);
        personalQuery.whereEqualTo("type", 1);

        AVQuery<AVObject> broadcastQuery = AVQuery.getQuery("APPNotification");
        broadcastQuery.whereEqualTo("type", 0);
        AVQuery<AVObject> query = AVQuery.or(Arrays.asList(personalQuery, broadcastQuery));
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.orderByDescending("createdAt");
       return query;
    }
}
