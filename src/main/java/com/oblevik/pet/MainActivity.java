/*
 * Runs the home screen: a two-page ViewPager of feed fragments with tab labels that follow the
 * selected page, a set of entry views that each open another screen, and four unread badges read
 * from preferences. initialize wires these in order: it registers with EventBus, builds the pager,
 * colors tab 0, attaches the entry clicks and draws the badges. It then shows the update dialog if
 * the launching intent carried a "version" object. Badges are redrawn from the stored counts on
 * every resume and on each badge event, while a star-upgrade event opens StarDialog instead.
 */
package com.oblevik.pet;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.activity.CommentActivity;
import com.oblevik.pet.activity.EventActivity;
import com.oblevik.pet.activity.MyActivity;
import com.oblevik.pet.activity.MyPets;
import com.oblevik.pet.activity.MyPraiseActivity;
import com.oblevik.pet.activity.NotificationActivity;
import com.oblevik.pet.activity.PraiseMeActivity;
import com.oblevik.pet.activity.PublicServiceActivity;
import com.oblevik.pet.activity.PublicServiceInfoActivity;
import com.oblevik.pet.activity.RecommendActivity;
import com.oblevik.pet.activity.SeekActivity;
import com.oblevik.pet.activity.SetActivity;
import com.oblevik.pet.activity.UserHotActivity;
import com.oblevik.pet.adapter.TabAdapter;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.base.NoActionbarBaseActivity;
import com.oblevik.pet.fragment.FriendFeedFragment;
import com.oblevik.pet.fragment.HomeTrendFragment;
import com.oblevik.pet.ui.dialog.StarDialog;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;
import com.oblevik.pet.utils.PrefUtil;

import de.greenrobot.event.EventBus;

/**
 * 首页: the recommended and friends' feed tabs, the entries to the other screens and the unread
 * badges. A "version" extra (an optional update from LoadingActivity) shows the update dialog.
 */
public class MainActivity extends NoActionbarBaseActivity {

	/**
	 * Text colors of the tab labels: the selected tab gets COLOR_TAB_ON and the other
	 * COLOR_TAB_OFF. Both are parsed once, when the class loads.
	 */
	private static final int COLOR_TAB_ON = Color.parseColor("#5D4037");
	private static final int COLOR_TAB_OFF = Color.parseColor("#9E9E9E");

	private ViewPager viewPager;
	private TextView trendTabTxt, friendTabTxt;
	/**
	 * Badge views. refreshBadges pairs each one with a single PrefUtil count key.
	 */
	private TextView badgeCommentTxt, badgeImTxt, badgePraiseTxt, badgeSysTxt;

	@Override
	protected int initLayout() {
		return R.layout.activity_main;
	}

	@Override
	protected void initialize() {
		// Unregistered in NoActionbarBaseActivity.onDestroy.
		EventBus.getDefault().register(this);

		// The labels must be found before selectTab(0) and the page listener run, since selectTab
		// writes to both of them.
		trendTabTxt = (TextView) findViewById(R.id.tv_main_tab_trend);
		friendTabTxt = (TextView) findViewById(R.id.tv_main_tab_friend);
		trendTabTxt.setOnClickListener(tabListener);
		friendTabTxt.setOnClickListener(tabListener);

		String[] tag = {getString(R.string.main_tab_trend), getString(R.string.main_tab_friend)};
		viewPager = (ViewPager) findViewById(R.id.vp_main);
		// Page 0 is HomeTrendFragment and page 1 is FriendFeedFragment. tabListener and selectTab
		// both depend on this order.
		viewPager.setAdapter(new TabAdapter(getSupportFragmentManager(),
				new HomeTrendFragment(), new FriendFeedFragment(), tag));
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// The page listener fires only when the page changes, so the colors for the starting page
		// 0 are set here directly.
		selectTab(0);

		int[] entries = {R.id.tv_main_add_feed, R.id.tv_main_my, R.id.tv_main_my_pets,
				R.id.tv_main_comment, R.id.tv_main_praise_me, R.id.tv_main_my_praise,
				R.id.tv_main_notification, R.id.tv_main_seek, R.id.tv_main_hot_user,
				R.id.tv_main_recommend, R.id.tv_main_event, R.id.tv_main_public_service,
				R.id.tv_main_public_info, R.id.tv_main_setting};
		// Each id in entries must exist in activity_main, or findViewById returns null and
		// setOnClickListener throws. An id also needs a case in entryListener before it opens
		// anything.
		for (int id : entries) {
			findViewById(id).setOnClickListener(entryListener);
		}

		badgeCommentTxt = (TextView) findViewById(R.id.tv_main_badge_comment);
		badgeImTxt = (TextView) findViewById(R.id.tv_main_badge_im);
		badgePraiseTxt = (TextView) findViewById(R.id.tv_main_badge_praise);
		badgeSysTxt = (TextView) findViewById(R.id.tv_main_badge_sys);
		// Draws the badges once at startup. Later updates come from onResume and
		// onEventMainThread.
		refreshBadges();

		// Reads the extra as a Parcelable AVObject. Without the extra this is null and no dialog
		// appears.
		AVObject versionInfo = getIntent().getParcelableExtra("version");
		if (versionInfo != null) {
			new UpdateVersionDialog(mContext, versionInfo).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Some screens zero a count without posting an event (ConversationActivity).
		refreshBadges();
	}

	/**
	 * Lights the label of the given page. Position 0 lights the trend tab and 1 the friend tab;
	 * any other value leaves both tabs off.
	 */
	private void selectTab(int position) {
		trendTabTxt.setTextColor(position == 0 ? COLOR_TAB_ON : COLOR_TAB_OFF);
		friendTabTxt.setTextColor(position == 1 ? COLOR_TAB_ON : COLOR_TAB_OFF);
	}

	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than the friend tab maps to page 0, the trend page. setCurrentItem
			// then triggers onPageSelected, which recolors the labels.
			viewPager.setCurrentItem(v.getId() == R.id.tv_main_tab_friend ? 1 : 0);
		}
	};

	private View.OnClickListener entryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// target stays null for an id with no case, and then no screen is started.
			Class<?> target = null;
			switch (v.getId()) {
				case R.id.tv_main_add_feed:
					target = AddFeedActivity.class;
					break;
				case R.id.tv_main_my:
					target = MyActivity.class;
					break;
				case R.id.tv_main_my_pets:
					target = MyPets.class;
					break;
				case R.id.tv_main_comment:
					target = CommentActivity.class;
					break;
				case R.id.tv_main_praise_me:
					target = PraiseMeActivity.class;
					break;
				case R.id.tv_main_my_praise:
					target = MyPraiseActivity.class;
					break;
				case R.id.tv_main_notification:
					target = NotificationActivity.class;
					break;
				case R.id.tv_main_seek:
					target = SeekActivity.class;
					break;
				case R.id.tv_main_hot_user:
					target = UserHotActivity.class;
					break;
				case R.id.tv_main_recommend:
					target = RecommendActivity.class;
					break;
				case R.id.tv_main_event:
					target = EventActivity.class;
					break;
				case R.id.tv_main_public_service:
					target = PublicServiceActivity.class;
					break;
				case R.id.tv_main_public_info:
					target = PublicServiceInfoActivity.class;
					break;
				case R.id.tv_main_setting:
					target = SetActivity.class;
					break;
			}
			if (target != null) {
				startActivity(new Intent(mContext, target));
			}
		}
	};

	/**
	 * 小红点: shows each stored unread count, hidden when 0.
	 */
	private void refreshBadges() {
		showBadge(badgeCommentTxt, PrefUtil.getPrefInt(mContext, PrefUtil.BADGE_COMMENT));
		showBadge(badgeImTxt, PrefUtil.getPrefInt(mContext, PrefUtil.BADGE_IM));
		showBadge(badgePraiseTxt, PrefUtil.getPrefInt(mContext, PrefUtil.BADGE_PRAISE));
		showBadge(badgeSysTxt, PrefUtil.getPrefInt(mContext, PrefUtil.BADGE_SYS));
	}

	/**
	 * A count above 0 shows as its number, e.g. 3 shows "3". A count of 0 or below hides the view
	 * with GONE, which also frees its space in the layout.
	 */
	private void showBadge(TextView badgeTxt, int count) {
		if (count > 0) {
			badgeTxt.setText(String.valueOf(count));
			badgeTxt.setVisibility(View.VISIBLE);
		} else {
			badgeTxt.setVisibility(View.GONE);
		}
	}

	/**
	 * EventBus calls this on the main thread for each posted EventBase. Any of the four badge ids
	 * redraws all four badges, because refreshBadges rereads every count. Other ids are ignored.
	 */
	public void onEventMainThread(EventBase event) {
		switch (event.getId()) {
			case EventBase.UPDATE_BADGE_COMMENT:
			case EventBase.UPDATE_BADGE_IM:
			case EventBase.UPDATE_BADGE_PRAISE:
			case EventBase.UPDATE_BADGE_SYS:
				refreshBadges();
				break;
			// A star upgrade opens the dialog and leaves the badges unchanged.
			case EventBase.UPGRADE_STAR:
				new StarDialog(mContext).show();
				break;
		}
	}
}
