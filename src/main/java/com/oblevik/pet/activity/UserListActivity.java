/*
 * Shows a list of users picked by the intent extras. With "userId" it loads that user's followees
 * or followers according to "relationType"; with only "petId" it loads up to ten users who liked
 * that pet. Both queries append to userList, which the adapter wraps, and tapping a row opens
 * UserActivity. setTitle() reads the same extras to choose the title.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.UserAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查找查看用户列表
 *
 */
public class UserListActivity extends ActionbarBaseActivity {

	private static String TAG = UserListActivity.class.getSimpleName();

	private List<AVUser> userList = new ArrayList<AVUser>();
	private UserAdapter mAdapter;
	private String userId;
	private String petId;
	private String relationType;
	private ProgressBar progressbarPb;
	private LinearLayout nodateLay;

	@Override
	protected int initLayout() {
		return R.layout.activity_user_list;
	}

	@Override
	protected void initialize() {
		nodateLay = (LinearLayout) findViewById(R.id.nodata_view) ;
		progressbarPb = (ProgressBar)findViewById(R.id.pb_progressbar); // loading
		userId = getIntent().getStringExtra("userId");
		petId = getIntent().getStringExtra("petId");

		// 没有userId时查询喜欢该宠物的用户
		if(userId == null) {
			// With neither extra no query starts, so the list stays empty and the progress bar is
			// never hidden.
			if(petId != null) {
				qureyUserForLikeThePet();
			}
		}else{
			// 两种关系：1.某人的关注 2.某人的被关注
			relationType = getIntent().getStringExtra("relationType");
			qureyUser();
		}
		// Wraps the same userList that both query callbacks append to.
		mAdapter = new UserAdapter(this,userList,false);

		ListView listView = (ListView)findViewById(R.id.lv_popularity);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(openUserListener);
	}

	/**
	 * 查找被关注/被粉
	 */
	public void qureyUser(){
		appAction.queryAttOrFansList(userId, relationType).findInBackground(new FindCallback<AVUser>() {

			@Override
			public void done(List<AVUser> users, AVException avException) {
				// The progress bar and the no-data view are hidden whatever the outcome, even when
				// the returned list is empty.
				progressbarPb.setVisibility(View.GONE) ;
				nodateLay.setVisibility(View.GONE) ;
				if(avException != null) {
					Log.e(TAG, "qureyUser error", avException);
				}else{
					userList.addAll(users);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void qureyUserForLikeThePet(){
		AVQuery<AVObject> query = AVQuery.getQuery("Like");
		// NETWORK_ELSE_CACHE tries the server first and falls back to cached results when the
		// network request fails.
		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		// Only the ten newest likes are read, newest first by createdAt, and include("user")
		// fetches each liker so getAVUser returns filled objects.
		query.limit(10);
		query.whereEqualTo("pet", AVObject.createWithoutData("Pet", petId));
		query.include("user");
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> likes, AVException avException) {
				progressbarPb.setVisibility(View.GONE) ;
				nodateLay.setVisibility(View.GONE) ;
				if(avException != null) {
					Log.e(TAG, "qureyUserForLikeThePet error", avException);
				}else{
					for(int i=0;i<likes.size();i++) {
						userList.add(likes.get(i).getAVUser("user"));
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 查看用户详情
	 */
	private AdapterView.OnItemClickListener openUserListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 从适配器中获取user
			AVUser user = (AVUser) parent.getAdapter().getItem(position);
			Intent intent = new Intent();
			// The current user gets no extra, so UserActivity opens in own-page mode with avatar
			// editing.
			if(!user.equals(currentUser)) {
				intent.putExtra("user", user);
			}
			intent.setClass(mContext, UserActivity.class);
			startActivity(intent);
		}
	};


	@Override
	protected String setTitle() {
		String title = null;
		// setTitle runs before initialize, so it reads the extras itself.
		userId = getIntent().getStringExtra("userId");
		petId = getIntent().getStringExtra("petId");
		relationType = getIntent().getStringExtra("relationType");
		// relationType "followee" gives the attention title and "follower" the fans title; any
		// other value, or having neither userId nor petId, returns null.
		if(userId != null) {
			if (relationType.equals("followee")) {
				title = getString(R.string.title_attention);
			} else if (relationType.equals("follower")) {
				title = getString(R.string.title_fans);
			}
		}else {
			if (petId != null){
				title = "喜欢TA的人";
			}
		}
		return title ;
	}
}
