/*
 * Shows one user's follow, fan, like and feed counts, and opens the matching list screen when a
 * section is tapped. The user comes from the hosting activity's "user" intent extra. Without that
 * extra, the page falls back to the signed-in user and fetches its counts from the server. A
 * passed-in user has its counts read straight from the object. View lookup and click wiring run
 * before either path, because setUserCount writes into the TextViews they set up. All three click
 * listeners read the shared user field at click time, so they act on whichever user object was
 * assigned last.
 */
package com.oblevik.pet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.FeedActivity;
import com.oblevik.pet.activity.PetListActivity;
import com.oblevik.pet.activity.UserListActivity;
import com.oblevik.pet.base.FragmentBase;
import com.oblevik.pet.utils.UserUtil;

import java.util.List;

/**
 * 我界面
 */
public class SonInfoPage extends FragmentBase {
    private static String TAG = SonInfoPage.class.getSimpleName();

    private LinearLayout attLay, fansLay, likeLay, trendLay;
    private TextView attCountTxt, fansCountTxt, feedCountTxt, likeCountTxt;
    private View lineView;
    /**
     * User whose data is shown. It is set in onCreateView, may be replaced by the query result in
     * updateUserData, and is read by every click listener.
     */
    private AVUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_area, container, false);
        // 获取点击user
        user = getActivity().getIntent().getParcelableExtra("user");
        // 初始化控件
        initView(view);
        // 初始化事件
        initEvent();
        // No extra means the page belongs to the signed-in user. Its counts are only drawn once
        // updateUserData's query returns, so the TextViews keep their layout text until then.
        if (user == null) {
            user = AVUser.getCurrentUser();
            updateUserData();
        } else {
            // A passed-in user is drawn at once from its own fields, with no server query.
            setUserCount();
            // 特殊用户屏蔽关注和粉丝
            if (user.getInt("userId") == UserUtil.STAFF_USER_ID) {
                // Hiding both sections and the separator line leaves only the like and feed
                // sections for that account.
                attLay.setVisibility(View.GONE);
                fansLay.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Must run before initEvent and setUserCount, which both use the views looked up here.
     */
    private void initView(View view) {
        attLay = (LinearLayout) view.findViewById(R.id.lay_att);
        fansLay = (LinearLayout) view.findViewById(R.id.lay_fans);
        likeLay = (LinearLayout) view.findViewById(R.id.lay_like);
        trendLay = (LinearLayout) view.findViewById(R.id.lay_trend);
        // 关注、粉丝、宠友、动态数
        attCountTxt = (TextView) view.findViewById(R.id.centre_tv_attcount);
        fansCountTxt = (TextView) view.findViewById(R.id.centre_tv_fanscount);
        feedCountTxt = (TextView) view.findViewById(R.id.tv_feed_count);
        likeCountTxt = (TextView) view.findViewById(R.id.tv_like_count);
        lineView = view.findViewById(R.id.view_line);
    }

    /**
     * The follow and fans sections share one listener that tells them apart by view id. Like and
     * trend each have their own listener.
     */
    private void initEvent() {
        attLay.setOnClickListener(toUserList);
        fansLay.setOnClickListener(toUserList);
        likeLay.setOnClickListener(toPetList);
        trendLay.setOnClickListener(toMyTrend);
    }

    /**
     * 跳转到粉丝/关注页面
     */
    private View.OnClickListener toUserList = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // For the signed-in user, user is the current user until the query in updateUserData
            // returns it with its counts.
            intent.putExtra("userId", user.getObjectId());
            intent.putExtras(bundle);

            // This listener is attached only to lay_att and lay_fans, so one branch always
            // applies: the follow section sends "followee" and the fans section sends "follower".
            if (view.getId() == R.id.lay_att) {
                intent.putExtra("relationType", "followee");
            } else if (view.getId() == R.id.lay_fans) {
                intent.putExtra("relationType", "follower");
            }

            startActivity(intent.setClass(getActivity(),
                    UserListActivity.class));
        }
    };

    /**
     * 点击普通用户跳转到宠物列表
     */
    private View.OnClickListener toPetList = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // PetListActivity gets the shown user's object id under the key "objectId".
            intent.putExtra("objectId", user.getObjectId());
            intent.setClass(getActivity(), PetListActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 跳转到我的宠圈
     */
    private View.OnClickListener toMyTrend = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // FeedActivity gets the same "objectId" extra as the pet list, so it opens on the
            // shown user.
            intent.putExtra("objectId", user.getObjectId());
            startActivity(intent.setClass(getActivity(), FeedActivity.class));
        }
    };

    /**
     * 从服务器查询当前用户的关注、粉丝等数据
     */
    private void updateUserData() {
        // The query uses the current user's object id, not the user field. With CACHE_THEN_NETWORK
        // the callback can run once for a cached result and again for the network result, so the
        // counts may be drawn twice.
        AVQuery<AVUser> query = appAction.queryUser(AVUser.getCurrentUser().getObjectId(), AVQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<AVUser>() {

            @Override
            public void done(List<AVUser> avObjects, AVException e) {
                // An error or an empty result leaves user and the shown counts unchanged. e is
                // checked first, so avObjects is only read when there was no error.
                if (e == null && avObjects.size() >= 1) {
                    user = avObjects.get(0);
                    setUserCount();
                }
            }
        });
    }

    /**
     * 更新关注、粉丝、点赞、动态数
     */

    public void setUserCount() {
        // The feed count is the sum of the user's own and pet feed counts; for example, 3 master
        // feeds and 4 pet feeds show as 7.
        int feedCount = user.getInt("masterFeedCount")
                + user.getInt("petFeedCount");
        int followCount = user.getInt("followCount");
        int fansCount = user.getInt("fansCount");
        int likeCount = user.getInt("likeCount");
        // Negative stored values are shown as 0; for example, a fansCount of -2 displays "0". The
        // feed check runs after the sum, so a negative total is clamped too.
        if (fansCount < 0)
            fansCount = 0;
        if (followCount < 0)
            followCount = 0;
        if (likeCount < 0)
            likeCount = 0;
        if (feedCount < 0)
            feedCount = 0;

        // Appending "" turns the int into text. Passing the int alone to setText would be taken as
        // a string resource id.
        fansCountTxt.setText(fansCount + "");
        attCountTxt.setText(followCount + "");

        likeCountTxt.setText(likeCount + "");
        feedCountTxt.setText(feedCount + "");
    }
}
