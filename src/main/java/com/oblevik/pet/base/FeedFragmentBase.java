/*
 * Base fragment for a paged, pull-to-refresh feed list. queryTrends wires the list with a footer
 * spinner, the adapter and an EventBus registration, then loads page 0. Pulling down reloads page
 * 0, reaching the last item loads page curPage, and update or delete events reload page 0. Each
 * page of 10 feeds is followed by a query for the current user's Praise records, which reach the
 * adapter before the page is added to feeds. curPage counts the pages already loaded: a refresh
 * resets it to 0, and each non-empty page adds 1.
 */
package com.oblevik.pet.base;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.FeedAdapter;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.utils.ActivityUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Call setRefreshList and assign mAdapter before queryTrends, because initView uses both.
 */
public abstract class FeedFragmentBase extends FragmentBase {

	protected List<FeedBD> feeds = new ArrayList<>();
	private static String TAG = FeedFragmentBase.class.getSimpleName();
	protected PullToRefreshListView mRefreshList;
	protected FeedAdapter mAdapter;
	private static final int STATE_REFRESH = 0;
	private static final int STATE_MORE = 1;

	private int curPage = 0;
	private ProgressBar progressbarPb;
	private int feedType;

	/**
	 * feedType is stored here because queryTrend reads it for every later page as well.
	 */
	public void queryTrends(int feedType){
		initView();
		this.feedType = feedType;
		queryTrend(0, STATE_REFRESH);
	}

	/**
	 * 初始化控件
	 */
	protected void initView() {
		EventBus.getDefault().register(this);
		View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_view, null);
		progressbarPb = (ProgressBar) footerView.findViewById(R.id.pb_progressbar);
		ListView listView = mRefreshList.getRefreshableView();
		listView.addFooterView(footerView);
		listView.setAdapter(mAdapter);
	}


	/**
	 * 查询数据
	 * @param page 当前页数
	 * @param actionType 加载方式
	 */
	private void queryTrend(int page, final int actionType) {
		progressbarPb.setVisibility(View.VISIBLE);
		// Example: with curPage 2, scrolling to the end asks for page 2 of size 10; its items are
		// appended and curPage becomes 3.
		appAction.queryFriendFeed(feedType,page, 10).findInBackground(new FindCallback<FeedBD>() {
			@Override
			public void done(final List<FeedBD> response, AVException e) {
				progressbarPb.setVisibility(View.GONE);
				if (e != null) {
					Log.e(TAG, "query AttTrend error", e);
					Toast.makeText(getActivity(), getString(R.string.str_failure), Toast.LENGTH_SHORT).show();
					refreshComlete();
				} else {
					// Feeds are committed only inside the Praise callback, so the adapter has the
					// praise list when it redraws; if that query fails, the page is still added
					// without praise data.
					if (response.size() > 0) {
						AVQuery<AVObject> query = AVQuery.getQuery("Praise");
						query.whereEqualTo("user", AVUser.getCurrentUser());
						query.findInBackground(new FindCallback<AVObject>() {
							@Override
							public void done(List<AVObject> praises, AVException e) {
								if (e == null) {
									mAdapter.setPraiseFeeds(praises);
								} else {
									Log.e(TAG, "query praise data error");
								}
								if (actionType == STATE_REFRESH) {
									curPage = 0;
									feeds.clear();
								}
								feeds.addAll(response);
								mAdapter.notifyDataSetChanged();
								curPage++;
							}
						});
					} else if (actionType == STATE_REFRESH) {
						if(feeds.size()>0){
							feeds.clear();
							mAdapter.notifyDataSetChanged();
						}
					}
					// Ends the refresh animation without waiting for the Praise query.
					refreshComlete();
				}
			}
		});
	}

	public PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			if (ActivityUtil.getNetworkState(getActivity()) == 0) {
				Toast.makeText(getActivity(), R.string.str_no_network, Toast.LENGTH_LONG).show();
				refreshComlete();
			} else if (mRefreshList.isHeaderShown()) {
				queryTrend(0, STATE_REFRESH);
			}
		}
	};
	
	protected PullToRefreshBase.OnLastItemVisibleListener lastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			queryTrend(curPage,STATE_MORE);
		}
	};

	private void refreshComlete(){
		// Posted with a 100 ms delay instead of called directly, so completion runs after the
		// current callback returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mRefreshList.onRefreshComplete();
			}
		}, 100);
	}

	// 更新动态、删除动态，更新动态列表
	public void onEventMainThread(EventBase eventBase) {
		switch (eventBase.getId()) {
			case EventBase.UPDATE_TREND:
			case EventBase.DELETE_FEED:
				queryTrend(0, STATE_REFRESH);
				break;
		}
	}

	public void setRefreshList(PullToRefreshListView mRefreshList) {
		this.mRefreshList = mRefreshList;
	}
}
