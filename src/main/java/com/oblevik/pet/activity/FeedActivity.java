/*
 * Shows one user's feed entries, 20 per page, in a pull-to-refresh list, for the user in the
 * "objectId" extra or else the signed-in user. queryTrend drives every load: it fetches a page,
 * then fetches the signed-in user's Praise rows and hands them to the adapter. Only after that
 * second answer does it replace or extend the feeds list given to the adapter. A pull from the
 * top, a DELETE_FEED or UPDATE_TREND event, and the first start each reload page 0. Reaching the
 * last row asks for page curPage, so curPage must track how many pages are loaded.
 */
package com.oblevik.pet.activity;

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
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.utils.ActivityUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FeedActivity extends ActionbarBaseActivity {

    private static String TAG = FeedActivity.class.getSimpleName();
    /**
     * List handed to FeedAdapter; it is cleared on a refresh and appended to on each loaded page,
     * then the adapter is notified.
     */
    private List<FeedBD> feeds = new ArrayList<FeedBD>();
    private PullToRefreshListView mRefreshList;
    private FeedAdapter mAdapter;
    private ProgressBar progressbarPb;
    /**
     * Count of pages loaded so far, set only in the praise callback: a refresh sets it to 0 and
     * then 1, and each further page adds one. For example, after a refresh the next scroll to the
     * end asks for page 1 and, if rows come back, leaves 2.
     */
    private int curPage = 0;
    private String userId;

    @Override
    protected int initLayout() {
        return R.layout.lv_trends;
    }

    @Override
    protected void initialize() {
        // The caller may name another user's id; without it the list shows the signed-in user's
        // own entries.
        userId = getIntent().getStringExtra("objectId");
        if (userId == null) {
            userId = AVUser.getCurrentUser().getObjectId();
        }

        // initView has to run before queryTrend, which shows progressbarPb straight away.
        initView();
        EventBus.getDefault().register(this);
        queryTrend(0, STATE_REFRESH);
    }

    private void initView() {
        mAdapter = new FeedAdapter(feeds, mContext);
        mRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mRefreshList.setOnRefreshListener(refreshListener);
        // Only the top pull triggers refreshListener; further pages come from
        // lastItemVisibleListener instead.
        mRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mRefreshList.setOnLastItemVisibleListener(lastItemVisibleListener);
        // Footer row holding the progress bar that queryTrend shows for each running query.
        View footerView = LayoutInflater.from(mContext).inflate(
                R.layout.loading_view, null);
        progressbarPb = (ProgressBar) footerView
                .findViewById(R.id.pb_progressbar);
        ListView listView = mRefreshList.getRefreshableView();
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        listView.setAdapter(mAdapter);
    }

    /**
     * page is the page index passed to appAction; actionType picks between replacing the list
     * (STATE_REFRESH) and appending to it (STATE_MORE).
     */
    private void queryTrend(int page, final int actionType) {
        progressbarPb.setVisibility(View.VISIBLE);
        final AVQuery<FeedBD> query = appAction.queryUserAllFeedById(userId, page, 20);
        query.findInBackground(new FindCallback<FeedBD>() {
            @Override
            public void done(final List<FeedBD> response, AVException e) {
                // Hidden on both success and failure, before the result is looked at.
                progressbarPb.setVisibility(View.GONE);
                if (e != null) {
                    Log.e(TAG, "query myTrend error", e);
                    Toast.makeText(mContext, getString(R.string.str_failure),
                            Toast.LENGTH_SHORT).show();
                    refreshComlete();
                } else {
                    if (response.size() > 0) {

                        // This second query matches the signed-in user, not userId, so likes shown
                        // are always the viewer's own.
                        AVQuery<AVObject> praiseQuery = AVQuery.getQuery("Praise");
                        praiseQuery.whereEqualTo("user", AVUser.getCurrentUser());
                        praiseQuery.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (e == null) {
                                    // 获得点赞数据后绑定点赞数据到每个FeedBD
                                    mAdapter.setPraiseFeeds(list);
                                } else
                                    Log.e(TAG, "query praise data error");

                                // The list is changed even when the praise query failed; only the
                                // praise binding is skipped then.
                                if (actionType == STATE_REFRESH) {
                                    curPage = 0;
                                    feeds.clear();
                                }
                                feeds.addAll(response);
                                mAdapter.notifyDataSetChanged();
                                curPage++;
                            }
                        });

                    } else {
                        // Nested checks reduce to actionType == STATE_REFRESH: an empty first page
                        // clears old rows, while an empty STATE_MORE page leaves both the list and
                        // curPage as they are.
                        if (actionType != STATE_MORE) {
                            if (actionType == STATE_REFRESH) {
                                if (feeds.size() > 0) {
                                    feeds.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    // Runs as soon as the praise query starts, so the refresh spinner may close
                    // before the new rows appear.
                    refreshComlete();
                }
            }
        });
    }

    public PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // A network state of 0 is treated as offline, and the pull is ended without a query.
            if (ActivityUtil.getNetworkState(mContext) == 0) {
                Toast.makeText(mContext, R.string.str_no_network,
                        Toast.LENGTH_LONG).show();
                refreshComlete();
            } else {
                // Reloads only when the header is showing, that is, for a pull from the top.
                if (mRefreshList.isHeaderShown()) {
                    queryTrend(0, STATE_REFRESH);
                }
            }
        }
    };
    /**
     * Values for queryTrend's actionType.
     */
    private static final int STATE_REFRESH = 0;
    private static final int STATE_MORE = 1;
    /**
     * Fires whenever the last row becomes visible, including while a previous page is still
     * loading.
     */
    protected PullToRefreshBase.OnLastItemVisibleListener lastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {

        @Override
        public void onLastItemVisible() {
            // curPage is passed as the page index, as left by the last completed load. No network
            // check is made here.
            queryTrend(curPage, STATE_MORE);
        }
    };


    /**
     * By greenrobot EventBus naming, this handler is called on the main thread for each posted
     * EventBase.
     */
    public void onEventMainThread(EventBase event) {
        // DELETE_FEED and UPDATE_TREND reload the list from the start.
        if (event.getId() == EventBase.DELETE_FEED || event.getId() == EventBase.UPDATE_TREND) {
            queryTrend(0, STATE_REFRESH);
        }
    }


    /**
     * Ends the pull-to-refresh animation 100 ms later instead of at once.
     */
    private void refreshComlete() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mRefreshList.onRefreshComplete();
            }
        }, 100);
    }


    @Override
    protected String setTitle() {
        return "我的动态";
    }
}
