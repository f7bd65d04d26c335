/*
 * Shows up to ten recommended users, fetched once by queryRecommendUser when the screen is set up.
 * The right bar button leads on to MainActivity. The spinner and the no-data view hide as soon as
 * the query answers, and a successful result is appended to the list that the adapter reads.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.MainActivity;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.RecommendAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RecommendActivity extends ActionbarBaseActivity {

	private static String TAG = RecommendActivity.class.getSimpleName();

	private RecommendAdapter mAdapter;
	/**
	 * Shared with mAdapter; the query callback appends to it and then notifies the adapter.
	 */
	private List<AVUser> userList = new ArrayList<AVUser>();

	private LinearLayout nodateLay;
	private ProgressBar progressbarPb;
	
	@Override
	protected int initLayout() {
		return R.layout.activity_user_list;
	}

	@Override
	protected void initialize() {
		nodateLay = (LinearLayout) findViewById(R.id.nodata_view);
		progressbarPb = (ProgressBar) findViewById(R.id.pb_progressbar);

		TextView todayRecommendTxt = (TextView) findViewById(R.id.tv_today_recommend);
		todayRecommendTxt.setVisibility(View.VISIBLE);
				
		// The right bar button starts MainActivity and finishes this screen, so back does not
		// return here.
		barRightMenu.setImageResource(R.drawable.icon_bar_commit);
		barRightMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(RecommendActivity.this,
						MainActivity.class));
				finish();
			}
		});
		
		mAdapter = new RecommendAdapter(RecommendActivity.this, userList);
		ListView popularListView = (ListView) findViewById(R.id.lv_popularity);
		popularListView.setAdapter(mAdapter);

		// Runs a single query for ten users, with no refresh or paging on this screen.
		AVQuery<AVUser> query = appAction.queryRecommendUser(10);
		query.findInBackground(new FindCallback<AVUser>() {

			@Override
			public void done(List<AVUser> avUsers, AVException e) {
				// Both views are hidden on any answer, so an empty or failed result leaves only
				// the bare list.
				progressbarPb.setVisibility(View.GONE);
				nodateLay.setVisibility(View.GONE);
				if (e != null) {
					Log.e(TAG, "query recommend user error", e);
				} else {
					// Appended to the list; this runs once per screen, so there are no duplicates.
					userList.addAll(avUsers);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected String setTitle() {
		return "推荐用户";
	}
}
