/*
 * Base for activities that list users: subclasses fill userList and assign mAdapter, which
 * initialize attaches to the list view, and tapping a row opens UserActivity for that user.
 */
package com.oblevik.pet.base;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.adapter.UserAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserListBase extends ActionbarBaseActivity {

	protected List<AVUser> userList = new ArrayList<>();
	protected UserAdapter mAdapter;

	@Override
	protected int initLayout() {
		return R.layout.activity_user_list;
	}

	@Override
	protected void initialize() {
		ListView listView = (ListView) findViewById(R.id.lv_popularity);
		// mAdapter must be assigned before super.onCreate runs, since initialize is called from
		// inside it.
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(openUserListener);
	}

	@Override
	protected String setTitle() {
		return null;
	}

	private AdapterView.OnItemClickListener openUserListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Intent intent = new Intent();
			AVUser user = (AVUser) adapterView.getAdapter().getItem(position);
			// A row for the current user opens UserActivity without a user extra; any other row
			// passes the tapped AVUser.
			if(!user.equals(currentUser)){
				intent.putExtra("user",user);
			}
			intent.setClass(mContext, UserActivity.class);
			startActivity(intent);
		}
	};
}
