package com.oblevik.pet.remote;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;

/**
 * Remote operations for the app. Most methods return an unexecuted AVQuery, so the caller picks
 * when and how to run it and which callback handles the result.
 */
public interface AppAction {
    
    //post
    public FeedBD sendFeed(String content, int type, int category, PetBO petBO, String comment,
                           String petId, long timeStamp);
    public AVObject submitFeedback(String feedback, int type);
    public AVQuery<CommentBO> queryComment(int feedId, int lastId);
    public void saveUserInfo(final Context context, final String uNickName, final int uGender, final SweetAlertDialog pDialog);
    
    //query 
    public AVQuery<AVObject> queryTaskList();
    /**
     * Raw AVQuery type, so callers must cast each result themselves.
     */
    public AVQuery queryTaskMyList();
    public AVQuery<FeedBD> queryFriendFeed(int feedId, int lastId, int category);
    public AVQuery<FeedBD> queryPetFeedById(String petId, int petCategory, int feedId, int lastId);
    public AVQuery<FeedBD> queryFeedById(String feedId);
    public AVQuery<FeedBD> queryUserAllFeedById(String uid, int feedId, int lastId);
    public AVQuery<FeedBD> queryUserTrendById(String uid, int feedId, int lastId, int category);
    /**
     * The caller chooses the cache policy, so the same user lookup can favour cache or network.
     */
    public AVQuery<AVUser> queryUser(String uid, AVQuery.CachePolicy cachePolicy);
    public AVQuery<AVObject> getLastVersionInfo(String version);
    public AVQuery<AVObject> queryIsPraise(final FeedBD feedBD);
    public AVQuery<AVObject> queryPraiseUser(FeedBD feedBD);
    public AVQuery<AVObject> queryPetCount();
    public AVQuery<PetBO> queryPet(String petId);
    /**
     * Despite the parameter name, this takes the AVUser object, not an id string.
     */
    public AVQuery<PetBO> queryPetList(AVUser uid);
    public AVQuery<AVObject> queryMyPraiseFeed(int feedId, int lastId);
    public AVQuery<AVObject> queryPraiseMeFeed(int feedId, int lastId);
    public AVQuery<AVUser> queryContains(String str);
    public AVQuery<AVObject> getNotification(AVUser to, int feedId, int lastId);
    public AVQuery<AVUser> queryHotUser();
    public AVQuery<AVUser> queryRecommendUser(int year);
    public AVQuery<AVUser> queryUsersByCreateTime(int feedId, int lastId);
    public AVQuery<AVUser> queryAttOrFansList(String action, String uid);
    public AVQuery<AVObject> queryMedal();
    public AVQuery<AVUser> queryFollowee(AVUser friend, String to);
    public AVQuery<FeedBD> queryFeed(int feedId, int lastId, int category);
}
