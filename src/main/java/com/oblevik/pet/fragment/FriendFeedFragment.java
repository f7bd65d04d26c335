package com.oblevik.pet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.FeedAdapter;
import com.oblevik.pet.base.FeedFragmentBase;

import de.greenrobot.event.EventBus;

/**
 * 首页好友动态: feeds of the users I follow, paged and refreshed by FeedFragmentBase.
 */
public class FriendFeedFragment extends FeedFragmentBase {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend_feed, container, false);
		PullToRefreshListView refreshList = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshList.setOnRefreshListener(refreshListener);
		refreshList.setOnLastItemVisibleListener(lastItemVisibleListener);
		// The list and the adapter must be set before queryTrends, which registers with EventBus.
		setRefreshList(refreshList);
		mAdapter = new FeedAdapter(feeds, getActivity());
		queryTrends(0);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in queryTrends, so a new view can register again.
		EventBus.getDefault().unregister(this);
	}
}
