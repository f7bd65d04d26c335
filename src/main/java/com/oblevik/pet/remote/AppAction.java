/*
 * Declares the remote operations the app runs against AVOS Cloud. A few write data (feeds,
 * feedback, the user profile), and most of the rest return AVQuery objects that callers configure,
 * execute and cache themselves. Paged listings take a page number and a limit.
 */
package com.oblevik.pet.remote;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;

public interface AppAction {
    
    //post
    public FeedBD sendFeed(String content, int type, int contentType, PetBO pet, String imageUrl,
                           String videoUrl, long duration);
    public AVObject submitFeedback(String feedback, int type);
    public AVQuery<CommentBO> queryComment(int limit, int page);
    /**
     * Returns nothing, so the result can reach the caller only through the context and the dialog
     * passed in.
     */
    public void saveUserInfo(final Context context, final String nickname, final int gender, final SweetAlertDialog pDialog);
    
    //query 
    public AVQuery<AVObject> queryTaskList();
    /**
     * Uses the raw AVQuery type, so callers get unchecked results and must cast them.
     */
    public AVQuery queryTaskMyList();
    public AVQuery<FeedBD> queryFriendFeed(int type, int page, int limit);
    public AVQuery<FeedBD> queryPetFeedById(String petId, int type, int page, int limit);
    public AVQuery<FeedBD> queryFeedById(String feedId);
    public AVQuery<FeedBD> queryUserAllFeedById(String userId, int page, int limit);
    public AVQuery<FeedBD> queryUserTrendById(String userId, int type, int page, int limit);
    /**
     * The caller picks the cache policy for each query.
     */
    public AVQuery<AVUser> queryUser(String userId, AVQuery.CachePolicy cachePolicy);
    public AVQuery<AVObject> getLastVersionInfo(String channel);
    public AVQuery<AVObject> queryIsPraise(final FeedBD feedBD);
    public AVQuery<AVObject> queryPraiseUser(FeedBD feedBD);
    public AVQuery<AVObject> queryPetCount();
    public AVQuery<PetBO> queryPet(String petId);
    public AVQuery<PetBO> queryPetList(AVUser user);
    public AVQuery<AVObject> queryMyPraiseFeed(int page, int limit);
    public AVQuery<AVObject> queryPraiseMeFeed(int page, int limit);
    public AVQuery<AVUser> queryContains(String value);
    public AVQuery<AVObject> getNotification(AVUser user, int page, int limit);
    public AVQuery<AVUser> queryHotUser();
    public AVQuery<AVUser> queryRecommendUser(int limit);
    public AVQuery<AVUser> queryUsersByCreateTime(int page, int limit);
    public AVQuery<AVUser> queryAttOrFansList(String userId, String relationType);
    public AVQuery<AVObject> queryMedal();
    /**
     * Takes both a user object and a separate current-user id string.
     */
    public AVQuery<AVUser> queryFollowee(AVUser user, String currentUserId);
    /**
     * The parameter order here is page, limit, type, unlike queryFriendFeed's type, page, limit;
     * all three are ints, so a swapped call still compiles.
     */
    public AVQuery<FeedBD> queryFeed(int page, int limit, int type);
}
