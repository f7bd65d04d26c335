/*
 * Shows a user's profile: a header with avatar, nickname, level and gender icons, plus two tabs
 * that switch between an info fragment and a pet fragment. initialize() reads the optional "user"
 * extra. initView() then binds the views and registers with EventBus, and initEvent() fills the
 * header in one of two modes: own page (avatar editing, edit icon) or other user (chat and follow
 * buttons). queryUserRelation() sets the follow button's first icon and listener, and each
 * successful cloud call then swaps it between follow and unfollow. Changing the avatar runs a
 * chain: confirm dialog, image picker (request 1), crop (request 2), Qiniu upload, user save, then
 * an UPDATE_USER event.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.fragment.SonInfoPage;
import com.oblevik.pet.fragment.SonPetPage;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.KeyUtil;
import com.oblevik.pet.utils.UserUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;

/**
 * 用户详情 ,
 * (很多地方使用此activity，根据AVuser判断是否是当前用户)
 * A user without the "user" extra opens the current user's own page, with the edit icon and
 * avatar change; otherwise it shows the given user with chat and follow buttons.
 * 
 */
public class UserActivity extends ActionbarBaseActivity {
	
	private static String TAG = UserActivity.class.getSimpleName();
	
	/**当前人物**/
	protected AVUser user;

	protected TextView userNameTxt;
	protected ImageView avatarImg;
	protected ImageView levelImg;
	protected ImageView genderImg;
	protected TextView userTabTxt;
	protected TextView petTabTxt;
	protected RelativeLayout userLay;
	private ImageView chatImg;
	private ImageView followImg;

	protected List<Fragment> fragments;
	protected Fragment infoPage ,petPage ;
	private int fragIndex = 0 ;// 标签 ,当前所处于的页面
	
	/**
	 * Kept in a field so addPhotoListener can dismiss the dialog that setAvatar created.
	 */
	private SweetAlertDialog sweetAlertDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already run initialize(), so a recreated instance has also built the
		// user field and fragment list from its intent by now; it then just closes itself. finish()
		// does not return early, so the elevation below is still set.
		if (savedInstanceState != null) {
			finish();
		}

		// Elevation 0 removes the action bar's shadow; the call exists only from API 21, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(0);
		}
	}

	@Override
	protected int initLayout() {
		return R.layout.activity_my;
	}

	@Override
	protected void initialize() {
		
		RelativeLayout actionbarLay = (RelativeLayout) actionbarView.findViewById(R.id.lay_actionbar);
		actionbarLay.setBackgroundColor(getResources().getColor(R.color.main_yellow));
		TextView titleBar = (TextView) actionbarView.findViewById(R.id.bar_title);
		titleBar.setTextColor(getResources().getColor(R.color.main_brown));
		ImageView backIcon = (ImageView) actionbarView.findViewById(R.id.bar_back);
		backIcon.setImageResource(R.drawable.btn_back2);// 设定左上角图标
		
		// A null extra means the own page; initEvent() later replaces the null with currentUser,
		// so the rest of the class can treat user as set.
		user = getIntent().getParcelableExtra("user");
		if(user==null){
			// Only the own page gets the edit icon, which opens ModificationUserInfoActivity.
			ImageView rightIcon = (ImageView)actionbarView.findViewById(R.id.bar_right_icon)  ;
			rightIcon.setImageResource(R.drawable.p_modification2)  ;
			rightIcon.setOnClickListener(toModificationActivity)  ;
		}
		
		// initView() must run before initEvent(), which writes to the views it binds.
		initView();
		initEvent();

		// The fragments are built after initEvent(), so on the own page the user that showFragment
		// puts into their arguments is currentUser, not null.
		fragments = new ArrayList<Fragment>();
		infoPage = new SonInfoPage();
		petPage = new SonPetPage();

		fragments.add(infoPage);
		fragments.add(petPage);
		// On this first call fragIndex is 0, so the page hidden is infoPage itself; the same
		// transaction then adds and shows it, leaving it visible.
		showFragment(infoPage);
	}
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		userNameTxt = (TextView) findViewById(R.id.tv_nickname);
		avatarImg = (ImageView) findViewById(R.id.iv_avatar);
		levelImg = (ImageView) findViewById(R.id.iv_rank);
		genderImg = (ImageView) findViewById(R.id.iv_gender);
		userTabTxt = (TextView) findViewById(R.id.tv_tag_user);
		petTabTxt = (TextView) findViewById(R.id.tv_tag_pet);
		userLay = (RelativeLayout) findViewById(R.id.lay_user);
		chatImg = (ImageView) findViewById(R.id.iv_chat);
		followImg = (ImageView) findViewById(R.id.iv_follow);
		// Registration is what lets onEventMainThread receive UPDATE_USER posts, including the one
		// updataAvatar posts.
		EventBus.getDefault().register(this);
	}
	
	/**
	 * 初始化事件
	 */
	private void initEvent(){
		// 为actionbar留出高度
		int barHeight = ActivityUtil.getActionBarHeight(mContext);
		// Top padding equal to the action bar height keeps the header from sitting under the bar.
		userLay.setPadding(0, barHeight, 0, 0);

		// 未传入user时为当前用户的个人页面
		if(user==null){
			// From here on user is never null; the avatar becomes clickable only on the own page.
			user = currentUser;
			avatarImg.setOnClickListener(setAvatar);
		}else{
			chatImg.setVisibility(View.VISIBLE);
			chatImg.setOnClickListener(toChatActivity);
			followImg.setVisibility(View.VISIBLE);

			// On another user's page this replaces the title from setTitle() with that user's
			// nickname.
			barTitle.setText(user.getString("nickname")) ;
		}
		levelImg.setImageResource(UserUtil.getLevelIcon(user));
		
		userTabTxt.setOnClickListener(changeArea);
		petTabTxt.setOnClickListener(changeArea);
		
		setGender(user);

		userNameTxt.setText(user.getString("nickname")) ;
		
		// Runs on both pages; the follow button gets a listener only when this query returns, so
		// before that, or after a failed query, tapping it does nothing.
		queryUserRelation()  ;
		
		// The avatar is drawn through a rounded corner transform, with default_avatar shown while
		// loading and on failure.
		Picasso.with(mContext)
			.load(user.getString("avatar"))
			.transform(ActivityUtil.corner(mContext, 1, 100))
			.placeholder(R.drawable.default_avatar)
			.error(R.drawable.default_avatar)
			.into(avatarImg);
	}
	
	/**
	 * 查询用户关系状态
	 */
	private void queryUserRelation(){
		// queryFollowee is given the shown user and the current user's id; any returned row is
		// read as the current user already following, an empty list as not following.
		AVQuery<AVUser> query = appAction.queryFollowee(user, currentUser.getObjectId());
		query.findInBackground(new FindCallback<AVUser>() {
			
			@Override
			public void done(List<AVUser> response, AVException e) {
				// On error the icon and listener are left unset.
				if(e!=null){
					Log.e(TAG, "queryFollower", e);
				}else{
					if(response.size()>0){
						followImg.setImageResource(R.drawable.icon_user_follow2);
						followImg.setOnClickListener(unfollow);
					}else{
						followImg.setImageResource(R.drawable.icon_user_follow);
						followImg.setOnClickListener(follow);
					}
				}
			}
		});
	}
	
	/**
	 * 设置性别图标
	 * @param user user
	 */
	public void setGender(AVUser user){
		int gender = user.getInt("gender");
		// 1 selects the male icon and 2 the female one; any other value, such as 0, leaves the
		// image as it is.
		if(gender == 1){
			genderImg.setImageResource(R.drawable.icon_sex_man);
		}else if(gender == 2){
			genderImg.setImageResource(R.drawable.icon_sex_women);
		}
	}

	/**
	 * 关注
	 */
	private View.OnClickListener follow = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Clicks are disabled while followUser runs so a second tap cannot send a second
			// request; both outcomes re-enable them.
			followImg.setClickable(false)  ;
			Map<String, Object> params = new HashMap<>();
			params.put("userId", user.getObjectId());
			AVCloud.callFunctionInBackground("followUser", params,
			        new FunctionCallback() {

						@Override
						public void done(Object obj, AVException e) {
							followImg.setClickable(true)  ;
							if(e!=null){
								Log.e(TAG, "followUser error", e);
							}else{
								Toast.makeText(mContext, "关注成功", Toast.LENGTH_LONG).show();
								// Success flips the button to the followed icon and the unfollow
								// listener, the same state queryUserRelation sets for a non-empty
								// result.
								followImg.setImageResource(R.drawable.icon_user_follow2);
								followImg.setOnClickListener(unfollow);
							}
						}
					});
		}
	};
	
	/**
	 * 取消关注
	 */
	private View.OnClickListener unfollow = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Compares the numeric "userId" field, not the object id, with UserUtil.STAFF_USER_ID;
			// a match only shows a toast and makes no cloud call.
			if (user.getInt("userId") == UserUtil.STAFF_USER_ID) {
				Toast.makeText(mContext, "呵呵,您不能不关注村长", Toast.LENGTH_SHORT).show();
			} else {
				// Same pattern as follow: clicks are off while unfollowUser runs and back on in
				// its callback, and on success the button returns to the follow state.
				followImg.setClickable(false)  ;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userId", user.getObjectId());
				AVCloud.callFunctionInBackground("unfollowUser", params,
						new FunctionCallback() {
							@Override
							public void done(Object obj, AVException e) {
								followImg.setClickable(true)  ;
								if(e!=null){
									Log.e(TAG,"unfollowUser error",e);
								}else{
									Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_LONG).show();
									followImg.setImageResource(R.drawable.icon_user_follow);
									followImg.setOnClickListener(follow);
								}
							}
						});
			}
		}
	};

	/**
	 * 打开与该用户的私聊会话
	 */
	private View.OnClickListener toChatActivity = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			// If there is no RongIM instance the click does nothing; otherwise the chat target is
			// the user's object id, titled with the nickname.
			if(RongIM.getInstance() != null)
				RongIM.getInstance().startPrivateChat(mContext, user.getObjectId(),
						user.getString("nickname"));
		}
	};


	private View.OnClickListener setAvatar = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			// Attached only on the own page; confirming this dialog runs addPhotoListener.
			sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
					.setTitleText("修改头像")
					.setContentText("您确定要修改头像吗")
					.setConfirmText("确定")
					.setCancelText("取消")
					.showCancelButton(true)
					.setConfirmClickListener(addPhotoListener);

			sweetAlertDialog.show();
		}
	};

	private SweetAlertDialog.OnSweetClickListener addPhotoListener = new SweetAlertDialog.OnSweetClickListener(){

		@Override
		public void onClick(SweetAlertDialog sDialog) {
			// Dismisses through the field, which holds the same dialog that is passed in as
			// sDialog.
			sweetAlertDialog.dismiss();

			// Opens the picker with the camera option in single-select mode; request code 1 is the
			// first step handled in onActivityResult.
			Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
			intent.putExtra("show_camera", true);
			intent.putExtra("max_select_count", 9);
			intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
			startActivityForResult(intent, 1);

		}
	};
	
	private View.OnClickListener changeArea = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both tab views share this listener and are told apart by view id.
			switch (view.getId()) {
			case R.id.tv_tag_user:
				showFragment(infoPage);
				// fragIndex is set after showFragment, because showFragment hides
				// fragments.get(fragIndex) as the page being left. Setting it first would hide the
				// target and leave the old page visible.
				fragIndex = 0;
				break;
			case R.id.tv_tag_pet:
				showFragment(petPage);
				fragIndex = 1;
				break;

			}
		}
	};

  private View.OnClickListener toModificationActivity = new View.OnClickListener(){

	@Override
	public void onClick(View v) {
		// Reachable only from the edit icon that initialize() sets on the own page.
		startActivity(new Intent(mContext,ModificationUserInfoActivity.class));
	}
};

	/**
	 * 触发修改用户信息
	 * @param event
	 */
	public void onEventMainThread(EventBase event) {
		// UPDATE_USER is also posted by updataAvatar after a successful save. This handler refreshes
		// only the nickname and gender from currentUser.
		if (event.getId() == EventBase.UPDATE_USER) {
			// EventBus delivers this on the main thread, so views can be updated directly; the
			// values shown come from currentUser, whichever user this page displays.
			userNameTxt.setText(currentUser.getString("nickname")) ;
			setGender(currentUser);
		}
	}

	/**
	 * 切换fragment
	 * @param fragment fragment
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// fragIndex indexes fragments, so 0 must stay infoPage and 1 must stay petPage.
		Fragment currentFrag = fragments.get(fragIndex);
		ft.hide(currentFrag);
		// Arguments are set only on the first show, before add, carrying user as it was then;
		// later switches reuse the added fragment and just show it.
		if (!fragment.isAdded()) {
			Bundle data = new Bundle();
			data.putParcelable("user", user);
			fragment.setArguments(data);
			ft.add(R.id.lay_fragment_content, fragment);
		}
		ft.show(fragment);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK skip both the switch and the call to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// The picked image file goes to cropping under request code 2. A missing
				// or zero-length file stops the flow.
				case 1 :
					File file = new File(ActivityUtil.getImageUrl(data));
					if (file.exists() && file.length() > 0)  {
					Uri uri = Uri.fromFile(file);
					ActivityUtil.startCrop(UserActivity.this, 2, uri);
					}
					break;
				// The cropped bitmap arrives in the "data" extra. With no extras nothing
				// is saved.
				case 2 :
					if (data != null) {
						Bundle extras = data.getExtras();
					if (extras == null) {
						return;
					}
						Bitmap photo = extras.getParcelable("data");
						// The name depends only on the current user's object id, as in
						// avatar_<objectId>.png, so every crop by the same user is saved under one
						// name.
						String fileName = "avatar_" + AVUser.getCurrentUser().getObjectId() + ".png";
						// saveFileToSdCard writes the bitmap, and its absolute path is handed to
						// updataAvatar for upload.
						updataAvatar(ActivityUtil.saveFileToSdCard(mContext, photo, fileName).getAbsolutePath());
					}
					break;
					}
					super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void updataAvatar(final String avatarPath) {
		// A UUID without hyphens is 32 hex characters, so with userId 42 the key is 42-avatar-
		// followed by those 32 characters; a fresh UUID on each call gives every upload its own
		// key.
		final String uuid = UUID.randomUUID().toString().replace("-", "");
		// key:用户id+文件类型+文件的唯一id
		final String key = currentUser.getInt("userId") + "-avatar-" + uuid;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bucket", KeyUtil.qiniuBucket());
		params.put("key", key);
		// Step one asks a cloud function for a Qiniu upload token for this bucket and key; the
		// upload starts only if that call succeeds.
		AVCloud.callFunctionInBackground("getQiniuUploadToken", params, new FunctionCallback<Object>() {
			
			@Override
			public void done(Object token, AVException e) {
				if (e != null) {
					Log.e(TAG, "get upload token error", e);
				} else {
					UploadManager uploadManager = application.getUploadManager();
					// The token object is turned into a string with String.valueOf; the final null
					// argument passes no upload options.
					uploadManager.put(avatarPath, key, String.valueOf(token), new UpCompletionHandler() {
						
						@Override
						public void complete(String key, ResponseInfo info, JSONObject response) {
							// An upload failure is only logged; the avatar on screen stays
							// unchanged.
							if(!info.isOK()){
								Log.e(TAG, "7 上传失败 code:"+info.statusCode+" | "+info.error);
							}else{
								// The public URL is the Qiniu base URL followed by the key the
								// upload reports, a parameter that shadows the outer key.
								final String avatarUrl = KeyUtil.qiniuBaseUrl()+key;
								currentUser.put("avatar", avatarUrl);
								// Only after this save succeeds are the avatar reloaded, the
								// RongIM user cache refreshed and the event posted; a failed save
								// shows a toast and logs.
								currentUser.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(AVException e) {
										if(e!=null){
											ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_defeated));
											Log.e(TAG, "updataAvatar", e);
										}else{
											Picasso.with(mContext)
												.load(currentUser.getString("avatar"))
												.transform(ActivityUtil.corner(mContext, 1, 100))
												.placeholder(R.drawable.placeholder_transparency)
												.error(R.drawable.default_avatar)
												.into(avatarImg);
											
											RongIM.getInstance().refreshUserInfoCache(new UserInfo(currentUser.getObjectId(),
												currentUser.getString("nickname"), Uri.parse(currentUser.getString("avatar")))); // 更新容云头像缓存

											ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_succeed));
											// The new URL travels in the event's string field;
											// onEventMainThread here does not read that field.
											EventBase eventBase = new EventBase(EventBase.UPDATE_USER);
											eventBase.setStr(avatarUrl);
											EventBus.getDefault().post(eventBase);
										}
									}
								});
							}
						}
					}, null);
				}
			}
		});
		
	}

	@Override
	protected String setTitle() {
		// Default title; on another user's page initEvent() overwrites it with the nickname.
		return getString(R.string.title_my);
	}

}
