/*
 * Lists users, either as default pages of twenty sorted by creation time or as the result of a
 * text search. The default pages load at start, on pull-to-refresh and when the last row shows,
 * with curPage giving the next page. The search button clears the list; an empty text reloads page
 * 0, and other text runs a contains query that sets seeking and stops further paging. Tapping a
 * user opens UserActivity, passing the user unless it is the current one.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.UserAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.utils.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索
 */
public class SeekActivity extends ActionbarBaseActivity {

	private String TAG = "SeekActivity";

	private EditText seekEt;

	private PullToRefreshListView mRefreshList;
	private UserAdapter mAdapter;

	/**
	 * Shared with mAdapter; both queryUser and the search callback write into it.
	 */
	private List<AVUser> users = new ArrayList<AVUser>();

	private ProgressBar progressbarPb;

	/**
	 * Counts the non-empty default pages loaded since the last refresh, and is used as the next
	 * page index.
	 */
	private int curPage = 0;
	// True while the list shows search results rather than the default pages.
	private boolean seeking;
	private static final int STATE_REFRESH = 0;// 下拉刷新
	private static final int STATE_MORE = 1;// 加载更多

	@Override
	protected int initLayout() {
		return R.layout.activity_seek;
	}

	@Override
	protected void initialize() {
		seekEt = (EditText) findViewById(R.id.et_seek);
		Button seekBtn = (Button) findViewById(R.id.btn_seek);
		seekBtn.setOnClickListener(startSeek);

		mRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mRefreshList.setOnRefreshListener(refreshListener);
		mRefreshList.setOnItemClickListener(openUserListener);
		mRefreshList.setOnLastItemVisibleListener(lastItemVisibleListener);

		View lodMoreView = LayoutInflater.from(mContext).inflate(
				R.layout.loading_view, null);
		progressbarPb = (ProgressBar) lodMoreView
				.findViewById(R.id.pb_progressbar);

		mAdapter = new UserAdapter(mContext, users, false);
		ListView actualListView = mRefreshList.getRefreshableView();
		actualListView.addFooterView(lodMoreView);
		actualListView.setAdapter(mAdapter);

		// First load with page 0, treated as a refresh.
		queryUser(0, STATE_REFRESH);
	}

	private void queryUser(int page, final int actionType) {

		progressbarPb.setVisibility(View.VISIBLE);
		// Each default page holds 20 users.
		AVQuery<AVUser> query = appAction.queryUsersByCreateTime(page, 20);

		query.findInBackground(new FindCallback<AVUser>() {

			@Override
			public void done(List<AVUser> avUsers, AVException e) {
				progressbarPb.setVisibility(View.GONE);
				if (e != null) {
					Log.e(TAG, "query user error ", e);
					Toast.makeText(mContext, getString(R.string.str_failure),
							Toast.LENGTH_SHORT).show();
					refreshComlete();
				} else {
					// Example: a refresh returns 20 users, so the list is refilled and curPage
					// becomes 1; queryUser(1, STATE_MORE) appends and sets curPage to 2.
					if (avUsers.size() > 0) {
						if (actionType == STATE_REFRESH) {
							curPage = 0;
							users.clear();
						}

						curPage++;
						users.addAll(avUsers);
						mAdapter.notifyDataSetChanged();
					} else if (actionType == STATE_MORE) {

					} else if (actionType == STATE_REFRESH) {

					}
					// The pull animation ends on both success and failure.
					refreshComlete();
				}
			}
		});
	}

	private View.OnClickListener startSeek = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The list is cleared before either path, so results from the two sources never mix.
			if (users.size() > 0) {
				users.clear();
				mAdapter.notifyDataSetChanged();
			}

			String seekstr = seekEt.getText().toString();
			// Empty text clears seeking and reloads the default first page.
			seeking = seekstr.length() > 0;
			if (seekstr.length() < 1) {
				queryUser(0, STATE_REFRESH);
			} else {

				// The search shows no spinner and does not set curPage; a failure is only logged,
				// leaving the list empty.
				AVQuery<AVUser> query = appAction.queryContains(seekstr);
				query.findInBackground(new FindCallback<AVUser>() {

					@Override
					public void done(List<AVUser> avUsers, AVException e) {
						if (e != null) {
							Log.e(TAG, "seek user error ", e);
						} else {
							users.addAll(avUsers);
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	};

	/** 用户信息 */
	private AdapterView.OnItemClickListener openUserListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item comes from the list view's own adapter, which includes the footer row.
			AVUser user = (AVUser) parent.getAdapter().getItem(position);
			// The loading row at the bottom holds no user.
			if (user == null) {
				return;
			}
			Intent intent = new Intent();
			// The current user is sent without a "user" extra.
			if (!user.equals(currentUser)) {
				intent.putExtra("user", user);
			}
			intent.setClass(mContext, UserActivity.class);
			startActivity(intent);
		}
	};

	public PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			if (ActivityUtil.getNetworkState(mContext) == 0) {
				Toast.makeText(mContext, R.string.str_no_network,
						Toast.LENGTH_LONG).show();
				refreshComlete();
				return;
			}
			// Every pull reloads from page 0.
			seeking = false;
			queryUser(0, STATE_REFRESH);
		}
	};

	/** 滚动状态监听 */
	private PullToRefreshBase.OnLastItemVisibleListener lastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// Passes the count of non-empty pages loaded so far. Search results have no more pages.
			if (!seeking) {
				queryUser(curPage, STATE_MORE);
			}
		}
	};

	/** 状态完成 */
	private void refreshComlete() {
		// Closes the pull header 100 ms later on a Handler bound to the calling thread's looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mRefreshList.onRefreshComplete();
			}
		}, 100);

	}

	@Override
	protected String setTitle() {
		return getString(R.string.title_seek);
	}
}
