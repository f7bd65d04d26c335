/*
 * Shows notifications for currentUser in a pull-to-refresh list, fetched 10 per page through
 * appAction.getNotification. The header pull and the last-item-visible event both call
 * queryNotification. That method shows the footer spinner, runs the query in the background, and
 * either replaces or appends the rows before advancing curPage. The spinner doubles as the
 * in-flight flag for paging. The action-bar back button and the hardware back key both go through
 * backAction, which opens MainActivity first when the screen was started with "isPush" set to
 * true. onStop resets the system badge count.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.MainActivity;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.NotificationAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.PrefUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends ActionbarBaseActivity {
	private static String TAG = NotificationActivity.class.getSimpleName();
	private static final int STATE_REFRESH = 0;
	private static final int STATE_MORE = 1;
	/**
	 * Read once in initialize from the "isPush" extra, which defaults to false, and used only by
	 * backAction.
	 */
	private boolean goHome;
	public static final int sysNotification = 0; // 系统
	public static final int userNotification = 1; // 用户
	
	private PullToRefreshListView mRefreshList;
	private NotificationAdapter mAdapter;
	private ProgressBar progressbarPb;
	/**
	 * This is the list handed to mAdapter. It holds the raw AVObjects from each page.
	 */
	private List<AVObject> data = new ArrayList<AVObject>();
	/**
	 * This counts the pages loaded so far and is also the page requested next. Only a non-empty
	 * response advances it.
	 */
	private int curPage = 0;
	
	@Override
	protected int initLayout() {
		return R.layout.lv_pulltorefresh;
	}

	@Override
	protected String setTitle() {
		return "通知";
	}

	@Override
	protected void initialize() {
		goHome = this.getIntent().getBooleanExtra("isPush", false);
		this.barBackBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		
		View footerView = LayoutInflater.from(mContext).inflate(R.layout.loading_view, null);
		progressbarPb = (ProgressBar) footerView.findViewById(R.id.pb_progressbar);
		mRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mRefreshList.setOnRefreshListener(refreshListener);
		mRefreshList.setOnLastItemVisibleListener(lastItemVisibleListener);
		mAdapter = new NotificationAdapter(mContext, data);
		ListView actualListView = mRefreshList.getRefreshableView();
		actualListView.addFooterView(footerView);
		actualListView.setAdapter(mAdapter);
		
		queryNotification(0, STATE_REFRESH);
	}
	
	public PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			// 0 means no network connection
			if(ActivityUtil.getNetworkState(mContext)==0) {
				Toast.makeText(mContext, R.string.str_no_network, Toast.LENGTH_LONG).show();
				// Ends the refresh right away, because no query runs to end it.
				mRefreshList.onRefreshComplete();
			} else {
				// Reloads page 0 only when the pull came from the header.
				if (mRefreshList.isHeaderShown()) queryNotification(0, STATE_REFRESH);
			}
		}
	};
	
	private OnLastItemVisibleListener lastItemVisibleListener = new OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// A page still loading (its spinner shown) is not asked for again.
			if (progressbarPb.getVisibility() != View.VISIBLE) {
				queryNotification(curPage, STATE_MORE);
			}
		}
	};
	
	private void queryNotification(int page, final int actionType) {
		// Shown before the query starts, so lastItemVisibleListener skips further requests until
		// done hides it.
		progressbarPb.setVisibility(View.VISIBLE);
		AVQuery<AVObject> query = appAction.getNotification(currentUser, page, 10);
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> response, AVException e) {
				progressbarPb.setVisibility(View.GONE);
				// Called before the error check, so the refresh header is released on both success
				// and failure.
				refreshComlete();
				if (e != null) {
					Log.e(TAG, "queryNotification error", e);
					Toast.makeText(NotificationActivity.this,
							getString(R.string.str_failure), Toast.LENGTH_SHORT)
							.show();
				} else {
					// An empty response changes neither data nor curPage, so a refresh that finds
					// nothing keeps the old items.
					if (response.size() > 0) {
						if (actionType == STATE_REFRESH) {
							curPage = 0;
							data.clear();
						}
						data.addAll(response);
						mAdapter.notifyDataSetChanged();
						// For example, a refresh sets curPage to 0 and then to 1, so the next
						// load-more asks for page 1.
						curPage++;
					} else {
						if (actionType == STATE_MORE) {
						} else if (actionType == STATE_REFRESH) {
						}
					}
				}
			}
		});
	}
	
	// Ends the pull-to-refresh state after a short delay
	private void refreshComlete() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mRefreshList.onRefreshComplete();
			}
		}, 100);
	}
	
	private void backAction(){
		// When started from a push, MainActivity is launched so that closing this screen does not
		// leave the user with nothing behind it.
		if (goHome) startActivity(new Intent(mContext, MainActivity.class));
		NotificationActivity.this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The repeat count of 0 means a held key acts only once. Returning true consumes the key,
		// so the superclass's default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			ret = true;
			backAction();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, including when leaving for another app. It zeroes BADGE_SYS and
		// posts EventBase(UPDATE_BADGE_SYS) on the default EventBus.
		PrefUtil.setPrefInt(mContext, PrefUtil.BADGE_SYS,0);
		EventBus.getDefault().post(new EventBase(EventBase.UPDATE_BADGE_SYS));
	}
}
