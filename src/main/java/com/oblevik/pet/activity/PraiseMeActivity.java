/*
 * Shows the praise feed for the current user as a pull-to-refresh list, fetched through
 * queryPraiseMeFeed ten entries per page. Pulling down from the top reloads page 0 and replaces
 * the rows. Scrolling to the last row asks for page curPage and appends it. The footer spinner
 * marks a load in progress and blocks a second "more" request while it shows. Back goes to
 * MainActivity when the screen was opened with isPush true. Stopping the screen clears the praise
 * badge count and posts an event announcing it.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.MainActivity;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.PraiseMeAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.PrefUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 赞
 *
 */
public class PraiseMeActivity extends ActionbarBaseActivity {

	private static String TAG = PraiseMeActivity.class.getSimpleName();

	private PullToRefreshListView mRefreshList;
	private ProgressBar progressbarPb;

	/**
	 * Shared with mAdapter and changed in place, so each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<AVObject> datas = new ArrayList<AVObject>();
	private PraiseMeAdapter mAdapter;

	/**
	 * Counts the non-empty pages appended since the last refresh, and is used as the page index of
	 * the next "more" request.
	 */
	private int curPage = 0;
	private static final int STATE_REFRESH = 0;// 下拉刷新
	private static final int STATE_MORE = 1;// 加载更多

	private boolean goHome;
	
	@Override
	protected void initialize() {
		// Opened from a notification, this is true, and backAction then starts MainActivity before
		// finishing.
		goHome = getIntent().getBooleanExtra("isPush", false);
		barBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		mRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mRefreshList.setBackgroundColor(Color.WHITE);
		mRefreshList.setOnRefreshListener(refreshListener);
		mRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mRefreshList.setOnLastItemVisibleListener(lastItemVisibleListener);

		mAdapter = new PraiseMeAdapter(mContext, datas);
		mRefreshList.setAdapter(mAdapter);
		// The footer row holds the spinner that getData toggles and lastItemVisibleListener
		// checks.
		View lodMoreView = LayoutInflater.from(mContext).inflate(
				R.layout.loading_view, null);
		progressbarPb = (ProgressBar) lodMoreView
				.findViewById(R.id.pb_progressbar);
		ListView actualListView = mRefreshList.getRefreshableView();
		actualListView.addFooterView(lodMoreView);
		// The adapter is set again after addFooterView, since older ListView versions only accept
		// footers added before setAdapter.
		actualListView.setAdapter(mAdapter);

		getData(0, STATE_REFRESH);
	}

	private void getData(int page, final int actionType) {

		// Made visible before the query starts, so a last-row event during the load does not start
		// another.
		progressbarPb.setVisibility(View.VISIBLE);
		AVQuery<AVObject> query = appAction.queryPraiseMeFeed(page, 10);

		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> praiseList, AVException e) {
				// Hidden on every result, error or not, which reopens "more" requests.
				progressbarPb.setVisibility(View.GONE);

				if (e != null) {
					Log.e(TAG, "query hot user error", e);
					refreshComlete();
				} else {
					// Example: a refresh returns 10 entries, the list is cleared and refilled, and
					// curPage goes 0 to 1; a later getData(1, STATE_MORE) appends and sets curPage
					// to 2.
					if (praiseList.size() > 0) {
						if (actionType == STATE_REFRESH) {
							curPage = 0;
							datas.clear();
						}

						datas.addAll(praiseList);
						mAdapter.notifyDataSetChanged();
						// An empty "more" page leaves curPage unchanged, so the next last-row
						// event asks for the same page again.
						curPage++;
					} else if (actionType == STATE_MORE) {

					} else if (actionType == STATE_REFRESH) {
						// An empty refresh removes rows left over from an earlier load.
						if (datas.size() > 0) {
							datas.clear();
							mAdapter.notifyDataSetChanged();
						}
					}
					// Both branches end the pull animation, so the header does not stay open.
					refreshComlete();
				}
			}
		});
	}
	
	/** 状态完成 */
	private void refreshComlete() {
		// Posted 100 ms later on a Handler bound to the calling thread's looper.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mRefreshList.onRefreshComplete();
			}
		}, 100);

	}
	
	public PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// A network state of 0 is taken as offline; the header is closed without a query.
			if (ActivityUtil.getNetworkState(mContext) == 0) {
				Toast.makeText(mContext, R.string.str_no_network,
						Toast.LENGTH_LONG).show();
				refreshComlete();
				return;
			}

			// With mode PULL_FROM_START only the header can be pulled, so this is the only case
			// that loads.
			if (mRefreshList.isHeaderShown()) {
				getData(0, STATE_REFRESH);
			} 
		}
	};

	/** 滚动状态监听 */
	protected PullToRefreshBase.OnLastItemVisibleListener lastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// A page still loading (its spinner shown) is not asked for again.
			if (progressbarPb.getVisibility() != View.VISIBLE) {
				// curPage is passed as the page index, so the request follows the last non-empty
				// page.
				getData(curPage, STATE_MORE);
			}
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// The badge is reset each time the screen leaves view, and the event lets other screens
		// update their badge.
		PrefUtil.setPrefInt(mContext, PrefUtil.BADGE_PRAISE, 0);
		EventBus.getDefault().post(
				new EventBase(EventBase.UPDATE_BADGE_PRAISE));
	}
	
	private void backAction() {
		if (goHome) {
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 acts on the first press only, and returning true keeps the default
		// back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected int initLayout() {
		return R.layout.lv_pulltorefresh;
	}

	@Override
	protected String setTitle() {
		return "赞";
	}
}
