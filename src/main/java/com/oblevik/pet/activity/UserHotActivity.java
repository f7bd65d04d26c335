/*
 * Lists popular users: it loads appAction.queryHotUser() in the background into the inherited
 * userList and refreshes the adapter, and a failed query is only logged, leaving the list empty.
 */
package com.oblevik.pet.activity;

import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.UserAdapter;
import com.oblevik.pet.base.UserListBase;

import java.util.List;

/**
 * 查看热门用户列表
 * 
 */
public class UserHotActivity extends UserListBase {
	
	private static String TAG = UserHotActivity.class.getSimpleName();

	@Override
	protected void initialize() {
		// The adapter wraps userList itself, so rows appended in the callback appear after
		// notifyDataSetChanged().
		mAdapter = new UserAdapter(UserHotActivity.this, userList,false);
		super.initialize();

		appAction.queryHotUser().findInBackground(new FindCallback<AVUser>() {
			
			@Override
			public void done(List<AVUser> response, AVException e) {
				if(e!=null){
					Log.e(TAG, "query hot user error", e);
				}else{
					userList.addAll(response);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected String setTitle() {
		return getString(R.string.title_hotuser);
	}

}
