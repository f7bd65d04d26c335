/*
 * Lists the comments returned by appAction.queryComment in pages of 20 and loads the next page
 * when the list is scrolled to its footer. Tapping a comment records it as currCommentBO and opens
 * ButtomSelectPop. Reply and delete are then driven by two signals: a CODE_COMMENT event on
 * EventBus opens the reply box addressed to that comment's author, and a local
 * "com.pet.delete.feed" broadcast deletes the recorded comment through a cloud function. Replies
 * are created by the addComment cloud function and inserted at the top. Stopping the screen clears
 * the stored comment badge count and posts a badge update.
 */
package com.oblevik.pet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.oblevik.pet.MainActivity;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.MyCommentAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.ui.ButtomSelectPop;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.PrefUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentActivity extends ActionbarBaseActivity {
	private static String TAG = CommentActivity.class.getSimpleName();
	/**
	 * Passed to queryComment: a refresh replaces the list, a more-load appends to it.
	 */
	private static final int STATE_REFRESH = 0;
	private static final int STATE_MORE = 1;

	private LinearLayout commentLay;
	private EditText commentEdit;
	private Button commentBtn;
	private ProgressBar progressbarPb;

	private AVUser userBO;
	private ListView listView;
	/**
	 * Index of the next page to request. It is reset to 0 on a refresh that returns results and
	 * bumped after each non-empty page, so after two loaded pages it is 2.
	 */
	private int curPage = 0;
	private List<CommentBO> commentBOList = new ArrayList<CommentBO>();
	private MyCommentAdapter mAdapter;
	/**
	 * True when the isPush extra was set; backAction then opens MainActivity before finishing.
	 */
	private boolean goHome;

	/**
	 * Position of the tapped row. It indexes commentBOList directly when the row is removed after
	 * a successful delete.
	 */
	private int adapterLocation;
	/**
	 * The last tapped comment. The reply event and the delete broadcast both act on it, and
	 * feedId, brief and targetUser are copied from it for a new reply.
	 */
	private CommentBO currCommentBO;
	private String feedId;
	private AVUser targetUser;
	private String brief;
	
	private IntentFilter filter;
	private ReceiveBroadCast receiveBroadCast;

	@Override
	protected int initLayout() {
		return R.layout.layout_listview_mycomment;
	}

	@Override
	protected void initialize() {
		
		goHome = getIntent().getBooleanExtra("isPush", false);
		barBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		receiveBroadCast = new ReceiveBroadCast();
		filter = new IntentFilter("com.pet.delete.feed");

		commentLay = (LinearLayout) this.findViewById(R.id.lay_comment);
		commentEdit = (EditText) this.findViewById(R.id.et_comment);
		commentBtn = (Button) this.findViewById(R.id.btn_comment);
		// The send button stays unclickable until the first query returns without error.
		commentBtn.setClickable(false);
		commentBtn.setOnClickListener(addComment);

		mAdapter = new MyCommentAdapter(mContext, commentBOList);

		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.loading_view, null);
		progressbarPb = (ProgressBar) footerView
				.findViewById(R.id.pb_progressbar);
		listView = (ListView) this.findViewById(R.id.listview);
		// The footer holds the progress spinner, and its visibility also tells the scroll listener
		// that a load is in progress.
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(replyComment);
		listView.setOnScrollListener(lastItemListener);
		listView.setAdapter(mAdapter);
		userBO = AVUser.getCurrentUser();
		// Registered so that onEventMainThread receives the reply event.
		EventBus.getDefault().register(this);
		queryComment(0, STATE_REFRESH);
	}

	/**
	 * Shows the spinner, asks for 20 comments at the given page and hides the spinner when the
	 * answer arrives. An empty answer leaves both the list and curPage unchanged. A failed query
	 * disables the send button; a successful one, even an empty one, enables it.
	 */
	private void queryComment(int page, final int state) {
		progressbarPb.setVisibility(View.VISIBLE);
		AVQuery<CommentBO> query = appAction.queryComment(20,
				page);
		query.findInBackground(new FindCallback<CommentBO>() {

			@Override
			public void done(List<CommentBO> response, AVException e) {
				progressbarPb.setVisibility(View.GONE);
				if (e != null) {
					Log.e(TAG, "评论查询失败", e);
					Toast.makeText(mContext,
							getString(R.string.str_failure),
							Toast.LENGTH_SHORT).show();
					commentBtn.setClickable(false);
				} else {
					if (response.size() > 0) {
						if (state == STATE_REFRESH) {
							// Resetting here, before the increment below, leaves curPage at 1
							// after a refresh.
							curPage = 0;
							commentBOList.clear();
						}
						commentBOList.addAll(response);
						mAdapter.notifyDataSetChanged();
						curPage++;
					} else if (state != STATE_MORE) {
						if (state == STATE_REFRESH) {
							// 没有数据
						}
					}
					commentBtn.setClickable(true);
				}
			}
		});
	}

	private View.OnClickListener addComment = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String commentContent = commentEdit.getText().toString();
			// A network state of 0 is treated as offline, and nothing is sent.
			if (ActivityUtil.getNetworkState(mContext) == 0) {
				Toast.makeText(mContext, "请连接网络！", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(commentContent)) {
				Toast.makeText(mContext, "内容不能为空！", Toast.LENGTH_LONG).show();
				commentBtn.setClickable(true);
			} else {
				// The local CommentBO mirrors the fields sent to the cloud function so it can be
				// shown at once; its type 2 matches the type parameter.
				final CommentBO commentBO = new CommentBO();
				commentBO.setType(2);
				commentBO.setAuthor(userBO);
				commentBO.setContent(commentContent);
				commentBO.put("targetUser", targetUser);
				commentBO.put("feedId", feedId);
				commentBO.put("brief", brief);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("type", 2);
				params.put("authorId", userBO.getObjectId());
				params.put("authorNickname", userBO.getString("nickname"));
				params.put("targetUserId", targetUser.getObjectId());
				params.put("content", commentContent);
				params.put("feedId", feedId);
				params.put("brief", brief);
				AVCloud.callFunctionInBackground("addComment", params,
						new FunctionCallback() {

							@Override
							public void done(Object object, AVException e) {
								if (e != null) {
									Log.e(TAG, "add comment ~ error", e);
									Toast.makeText(
											mContext,
											"评论失败，请稍后再试", Toast.LENGTH_LONG)
											.show();
								} else {
									// The cloud function does the save, and its return value is
									// taken as the new comment's object id.
									commentBO.setObjectId(object.toString());
									// The new reply goes to the top of the adapter's data. The
									// list height is then recomputed, and the reply box is cleared
									// and hidden.
									mAdapter.getCommData().add(0, commentBO);
									mAdapter.notifyDataSetChanged();
									ActivityUtil.setListViewHeight(listView);
									Toast.makeText(mContext, "回复成功",
											Toast.LENGTH_LONG)
											.show();

									ActivityUtil.hideSoftInput(mContext,
											commentEdit);
									commentEdit.setText("");
									commentBtn.setClickable(true);
									commentLay.setVisibility(View.GONE);
								}
							}
						});
			}

		}
	};

	private AdapterView.OnItemClickListener replyComment = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The last position is the loading footer, so taps on it are ignored.
			if (parent.getAdapter().getCount() != position + 1) {
				adapterLocation = position;
				// A tap while the reply box is open only closes the box; it does not select a new
				// comment.
				if (commentLay.getVisibility() == View.VISIBLE) {
					commentLay.setVisibility(View.GONE);
				} else {
					currCommentBO = (CommentBO) parent.getAdapter().getItem(
							position);
					feedId = currCommentBO.getString("feedId");
					brief = currCommentBO.getString("brief");
					targetUser = currCommentBO.getAuthor();
					// Tells the popup whether the tapped comment's author is the current user.
					boolean isMy = currentUser.equals(targetUser);
					Intent intent = new Intent();
					intent.putExtra("feedId", currCommentBO.getString("feedId"));
					intent.putExtra("isMySelf", isMy);
					CommentActivity.this.startActivity(intent.setClass(
							mContext, ButtomSelectPop.class));
				}
			}
		}
	};

	/**
	 * Called on the main thread for posted EventBase objects. Only CODE_COMMENT is handled: it
	 * opens the reply box with a hint naming the author of currCommentBO.
	 */
	public void onEventMainThread(EventBase eventBase) {
		// 回复评论
		if (eventBase.getId() == EventBase.CODE_COMMENT) {
			commentLay.setVisibility(View.VISIBLE);
			String targetNickname = currCommentBO.getAuthor().getString(
					"nickname");
			commentEdit.requestFocus();
			commentEdit.setHint("回复：" + targetNickname);
		}
	}

	private AbsListView.OnScrollListener lastItemListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 判断是否滚动到底部; a page still loading (its spinner shown) is not asked for again
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1
					&& progressbarPb.getVisibility() != View.VISIBLE) {
				// curPage already points one past the last loaded page, so this appends the next
				// page.
				queryComment(curPage, STATE_MORE);

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// The delete receiver is registered only while the screen is started, so broadcasts sent
		// while it is stopped are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiveBroadCast, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveBroadCast);
		// Leaving the screen resets the stored comment badge to 0 and posts UPDATE_BADGE_COMMENT
		// so that subscribers can refresh the badge.
		PrefUtil.setPrefInt(mContext, PrefUtil.BADGE_COMMENT, 0);
		EventBus.getDefault().post(new EventBase(EventBase.UPDATE_BADGE_COMMENT));
	}

	@Override
	protected String setTitle() {
		return "评论";
	}

	/**
	 * When the screen was opened from a push, MainActivity is started before finishing, so the
	 * user lands on the home screen.
	 */
	private void backAction(){
		if(goHome){
			startActivity(new Intent(mContext, MainActivity.class));
		}
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event runs backAction; the event is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any intent matching the filter deletes currCommentBO through the deleteComment cloud
	 * function, passing its object id and feedId. On success, the row at adapterLocation is
	 * removed and the list height is recomputed.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("commentId", currCommentBO.getObjectId());
			params.put("feedId", feedId);
			AVCloud.callFunctionInBackground("deleteComment", params,
					new FunctionCallback() {

						@Override
						public void done(Object obj, AVException e) {
							if(e != null){
								Log.e(TAG, "delete comment error", e);
								Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_LONG).show();
							} else{
								Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
								commentBOList.remove(adapterLocation);
								mAdapter.notifyDataSetChanged();
								ActivityUtil.setListViewHeight(listView);
							}
						}
					});
		}
	}
}
