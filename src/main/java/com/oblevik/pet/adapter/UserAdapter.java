/*
 * Binds a list of AVUser records to ListView rows, one per user, showing avatar, nickname, gender
 * icon, an optional star badge and an optional follow button. getView reuses recycled rows through
 * a ViewHolder and resets each bound view, so a row does not keep the previous user's values.
 * Tapping the star badge opens a StarInfoDialog for that level. Tapping the follow button calls
 * the followUser or unfollowUser cloud function and uses the button's own text as the follow
 * state.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.ui.dialog.StarInfoDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.UserUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAdapter extends BaseAdapter {

	private static String TAG = UserAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * The caller's list is stored as given, so changes to it show only after notifyDataSetChanged.
	 */
	private List<AVUser> userList = null;
	/**
	 * When false, every row hides the follow button and no follow listener is attached.
	 */
	private boolean visibleBtn;

	public UserAdapter(Context mContext,List<AVUser> userList,boolean visibleBtn){
		this.mContext = mContext;
		this.userList = userList;
		this.visibleBtn = visibleBtn;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row, so it is inflated and its child views are cached in
		// a ViewHolder tag; recycled rows then skip findViewById.
		if(convertView==null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user, parent, false);
			holder = new ViewHolder();
			holder.userAvatarImg = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.userNameTxt = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.followBtn = (Button) convertView.findViewById(R.id.btn_follow);
			holder.genderImg = (ImageView) convertView.findViewById(R.id.iv_gender);
			holder.starImg = (ImageView) convertView.findViewById(R.id.iv_star);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			final AVUser user = userList.get(position);
			// getStarIcon returning 0 means the level has no icon, and the badge is hidden.
			int icon = UserUtil.getStarIcon(user.getInt("star"));
			if(icon == 0){
				holder.starImg.setVisibility(View.GONE);
			}else {
				holder.starImg.setVisibility(View.VISIBLE);
				holder.starImg.setImageResource(icon);
			}
			holder.starImg.setOnClickListener(showStarInfoDialog(user.getInt("star")));
			holder.userNameTxt.setText(user.getString("nickname"));
			// Gender codes 1 and 2 pick the two icons; any other value clears the image so a
			// recycled row shows no stale icon.
			if(user.getInt("gender")==1){
				holder.genderImg.setImageResource(R.drawable.icon_pet_gerden1);
			}else if(user.getInt("gender")==2){
				holder.genderImg.setImageResource(R.drawable.icon_pet_gerden2);
			}else{
				holder.genderImg.setImageDrawable(null);
			}
			String url = user.getString("avatar");
			// Picasso loads the avatar asynchronously into the recycled ImageView, shows the
			// default avatar while loading and on error, and applies the transform from
			// ActivityUtil.corner.
			Picasso.with(mContext)
					.load(url)
					.transform(ActivityUtil.corner(mContext, 0, 100))
					.placeholder(R.drawable.default_avatar)
					.error(R.drawable.default_avatar)
					.into(holder.userAvatarImg);
			if(visibleBtn){
				holder.followBtn.setVisibility(View.VISIBLE);
				holder.followBtn.setOnClickListener(follow(user,holder.followBtn));
				// A user whose userId equals UserUtil.STAFF_USER_ID is shown as already followed
				// with an unclickable button; any other row is reset to the follow label and made
				// clickable.
				if(user.getInt("userId") == UserUtil.STAFF_USER_ID){
					holder.followBtn.setText("已关注");
					holder.followBtn.setClickable(false);
				}else {
					holder.followBtn.setText("关注");
					holder.followBtn.setClickable(true);
				}
			}else{
				holder.followBtn.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e(TAG, "FeedAdapter.error", e);
		}
		return convertView;
	}

	static class ViewHolder {
		Button followBtn;
		ImageView userAvatarImg;
		TextView userNameTxt;
		ImageView genderImg;
		ImageView starImg;
	}

	private View.OnClickListener showStarInfoDialog(final int starLevel){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new StarInfoDialog(mContext,starLevel).show();
			}
		};
	}

	/**
	 * The button text is the only follow state. The follow label triggers followUser and the
	 * unfollow label triggers unfollowUser, sending the target's objectId as userId. The button
	 * stays unclickable and reads Loading... until the callback runs; on error the old label comes
	 * back, and on success the opposite label is set.
	 */
	private View.OnClickListener follow(final AVUser targetUser,final Button followBtn){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followBtn.setClickable(false);
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("userId",targetUser.getObjectId());
				String btnText = followBtn.getText().toString();
				if(btnText.equals("关注")){
					followBtn.setText("Loading...");
					AVCloud.callFunctionInBackground("followUser", map, new FunctionCallback() {
						@Override
						public void done(Object o, AVException e) {
							if(e != null){
								Toast.makeText(mContext,"操作失败，请重试", Toast.LENGTH_LONG).show();
								followBtn.setClickable(true);
								followBtn.setText("关注");
								Log.e(TAG,"followUser error",e);
							}else {
								Toast.makeText(mContext,"关注成功", Toast.LENGTH_LONG).show();
								followBtn.setText("取消关注");
								followBtn.setClickable(true);
							}
						}
					});
				}else if(btnText.equals("取消关注")){
					followBtn.setText("Loading...");
					AVCloud.callFunctionInBackground("unfollowUser", map, new FunctionCallback() {
						@Override
						public void done(Object o, AVException e) {
							if(e != null){
								Log.e(TAG,"unfollowUser error",e);
								Toast.makeText(mContext,"操作失败，请重试", Toast.LENGTH_LONG).show();
								followBtn.setClickable(true);
								followBtn.setText("取消关注");
							}else {
								Toast.makeText(mContext,"取消关注成功", Toast.LENGTH_LONG).show();
								followBtn.setText("关注");
								followBtn.setClickable(true);
							}
						}
					});
				}
			}
		};
	}

}
