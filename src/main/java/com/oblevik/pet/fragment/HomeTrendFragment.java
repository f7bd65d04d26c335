/*
 * Shows recommended feeds in a staggered grid inside pull-to-refresh, with a progress footer.
 * getData asks appAction for one page of PAGE_SIZE feeds with type 0, meaning every type. A
 * refresh requests page 0 and replaces the list, while reaching the last item requests page
 * curPage and appends to the list. curPage counts the pages loaded. An empty or failed response
 * leaves both the list and curPage unchanged, and every response ends the refresh animation after
 * a short delay.
 */
package com.oblevik.pet.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.StaggeredTrendAdapter;
import com.oblevik.pet.base.FragmentBase;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.ui.PullToRefreshStaggeredGridViewPro;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页推荐动态: recommended feeds of every type in a staggered grid. Pulling from the top reloads
 * page 0, and reaching the last item loads the next page.
 */
public class HomeTrendFragment extends FragmentBase {
	private static String TAG = HomeTrendFragment.class.getSimpleName();
	/**
	 * getData's two modes: STATE_REFRESH replaces the list and STATE_MORE appends to it.
	 */
	private static final int STATE_REFRESH = 0;
	private static final int STATE_MORE = 1;
	/**
	 * Passed to queryFeed together with the page number.
	 */
	private static final int PAGE_SIZE = 20;

	private ProgressBar progressbarPb;
	private StaggeredTrendAdapter mAdapter;
	private PullToRefreshStaggeredGridViewPro sGridView;
	/**
	 * The next page to request on load-more. A refresh that returns items sets it to 1, and a
	 * second loaded page raises it to 2.
	 */
	private int curPage = 0;
	private List<FeedBD> feeds = new ArrayList<FeedBD>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_trend, container, false);
		// The footer holds the progress bar that getData shows during each query.
		View footerView = inflater.inflate(R.layout.loading_view, null);
		progressbarPb = (ProgressBar) footerView.findViewById(R.id.pb_progressbar);
		mAdapter = new StaggeredTrendAdapter(feeds, getActivity());

		sGridView = (PullToRefreshStaggeredGridViewPro) view.findViewById(R.id.pull_gridview);
		sGridView.setMode(Mode.PULL_FROM_START);
		sGridView.setOnRefreshListener(gvRefreshListener);
		sGridView.setOnLastItemVisibleListener(lastItemVisibleListener);

		StaggeredGridView gridView = sGridView.getRefreshableView();
		gridView.addFooterView(footerView);
		gridView.setAdapter(mAdapter);

		getData(0, STATE_REFRESH);
		return view;
	}

	private OnRefreshListener<StaggeredGridView> gvRefreshListener = new OnRefreshListener<StaggeredGridView>() {
		@Override
		public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
			// Reloads only when the pull came from the header. The mode is PULL_FROM_START, so
			// this is the normal path.
			if (sGridView.isHeaderShown()) getData(0, STATE_REFRESH);
		}
	};

	private OnLastItemVisibleListener lastItemVisibleListener = new OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			// For example, after the first page curPage is 1, so this asks for page 1 and appends
			// it.
			getData(curPage, STATE_MORE);
		}
	};

	/**
	 * 获取推荐动态, type 0 是全部类型
	 */
	private void getData(int page, final int actionType) {
		progressbarPb.setVisibility(View.VISIBLE);
		AVQuery<FeedBD> query = appAction.queryFeed(page, PAGE_SIZE, 0);
		query.findInBackground(new FindCallback<FeedBD>() {
			@Override
			public void done(List<FeedBD> response, AVException e) {
				progressbarPb.setVisibility(View.GONE);
				if (e == null) {
					// An empty page changes nothing. Once the server has no more feeds, each later
					// last-item event queries the same page again.
					if (response.size() > 0) {
						// The list is cleared only after new items arrive, so a refresh that
						// returns nothing keeps the old feeds on screen. curPage is reset to 0 and
						// then raised to 1 below.
						if (actionType == STATE_REFRESH) {
							curPage = 0;
							feeds.clear();
						}
						feeds.addAll(response);
						mAdapter.notifyDataSetChanged();
						curPage++;
					}
				} else {
					Log.e(TAG, "query recommend feed error", e);
				}
				// Runs after success, after an empty page and after an error, so the pull header
				// always closes.
				refreshComlete();
			}
		});
	}

	private void refreshComlete() {
		// Calls onRefreshComplete 100 ms later, through a Handler on the looper of the thread
		// running this callback.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sGridView.onRefreshComplete();
			}
		}, 100);
	}
}
