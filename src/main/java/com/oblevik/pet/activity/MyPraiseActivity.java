/*
 * Shows the feeds returned by appAction.queryMyPraiseFeed in a staggered pull-to-refresh grid, 20
 * per page. initialize wires the pull-from-start refresh and the last-item-visible event to
 * getData, and then starts the first load. getData shows the footer spinner and runs the query in
 * the background. When rows come back, it replaces the list on a refresh or appends to it on a
 * load-more, then advances curPage. The spinner's visibility also marks a request in flight, and
 * curPage is both the count of pages loaded and the next page to ask for.
 */
package com.oblevik.pet.activity;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.StaggeredTrendAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.ui.PullToRefreshStaggeredGridViewPro;

import java.util.ArrayList;
import java.util.List;

public class MyPraiseActivity extends ActionbarBaseActivity {
	private static String TAG = MyPraiseActivity.class.getSimpleName();
	/**
	 * A refresh clears the list and restarts the page count once rows arrive, while a load-more
	 * appends.
	 */
	private static final int STATE_REFRESH = 0;
	private static final int STATE_MORE = 1;
	private ProgressBar progressbarPb;
	
	private StaggeredTrendAdapter mAdapter;
	private PullToRefreshStaggeredGridViewPro sGridView;
	/**
	 * Only a non-empty response increments this, so an empty page leaves the next request pointing
	 * at the same page.
	 */
	private int curPage =0;
	/**
	 * This is the list handed to mAdapter, so each change here is followed by
	 * notifyDataSetChanged.
	 */
	private List<FeedBD> feeds = new ArrayList<FeedBD>();

	@Override
	protected int initLayout() {
		return R.layout.gv_pulltorefresh;
	}

	@Override
	protected String setTitle() {
		return "我赞过的";
	}

	@Override
	protected void initialize() {
		View footerView = LayoutInflater.from(mContext).inflate(R.layout.loading_view, null);
		progressbarPb = (ProgressBar) footerView.findViewById(R.id.pb_progressbar);
		mAdapter = new StaggeredTrendAdapter(feeds, mContext);
		
		sGridView = (PullToRefreshStaggeredGridViewPro)findViewById(R.id.pull_gridview);
		// Only pulling from the top is enabled, because the next page is requested through the
		// last-item listener.
		sGridView.setMode(Mode.PULL_FROM_START);
		sGridView.setOnRefreshListener(gvRefreshListener);
		sGridView.setOnLastItemVisibleListener(lastItemVisibleListener);
		
		StaggeredGridView gridView = sGridView.getRefreshableView();
		gridView.addFooterView(footerView);
		gridView.setAdapter(mAdapter);
		
		getData(0, STATE_REFRESH);
	}
	
	private OnRefreshListener<StaggeredGridView> gvRefreshListener = new OnRefreshListener<StaggeredGridView>(){
		@Override
		public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
			// Reloads page 0 only when the pull came from the header.
			if(sGridView.isHeaderShown()) getData(0,STATE_REFRESH);
		}
	};
	
	private OnLastItemVisibleListener lastItemVisibleListener = new OnLastItemVisibleListener(){
		@Override
		public void onLastItemVisible() {
			// A page still loading (its spinner shown) is not asked for again.
			if (progressbarPb.getVisibility() != View.VISIBLE) {
				getData(curPage,STATE_MORE);
			}
		}
	};
	
	/**
	 * 获取数据
	 */
	private void getData(int page, final int actionType){
		// Shown before the query starts, so lastItemVisibleListener skips further requests until
		// done hides it again.
		progressbarPb.setVisibility(View.VISIBLE);
		AVQuery<AVObject> query = appAction.queryMyPraiseFeed(page,20);
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> response, AVException e) {
				// Hidden on both success and error, which lets paging resume either way.
				progressbarPb.setVisibility(View.GONE);
				if (e == null) {
					if (response.size() > 0) {
						if (actionType == STATE_REFRESH) {
							// The list is only cleared after a non-empty result, so an empty
							// refresh keeps the old items on screen. With the increment below, a
							// refresh leaves curPage at 1.
							curPage = 0;
							feeds.clear();
						}
						for (int i = 0; i < response.size(); i++) {
							// Each returned row holds the praised feed under "feed", and that
							// object is what the adapter displays.
							FeedBD feed = response.get(i).getAVObject("feed");
							feeds.add(feed);
						}
						mAdapter.notifyDataSetChanged();
						// For example, after the first refresh curPage is 1, so the next load-more
						// asks for page 1 and then sets it to 2.
						curPage++;
					} else {
						if (actionType == STATE_MORE) {
						} else if (actionType == STATE_REFRESH) {
						}
					}
					refreshComlete();
				} else {
					Log.e(TAG, "get data error", e);
					mAdapter.notifyDataSetChanged();
					refreshComlete();
				}
			}
		});
	}
	
	// Ends the pull-to-refresh state after a short delay
	private void refreshComlete() {
		// The 100 ms delay is posted to a Handler on the thread that calls this method.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sGridView.onRefreshComplete();
			}
		}, 100);
	}
	
}
