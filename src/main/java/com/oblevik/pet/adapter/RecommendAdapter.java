/*
 * Lists recommended users with an avatar, nickname, gender icon and a follow button. getView binds
 * each AVUser into a recycled row and gives the button a listener from follow(). That listener
 * calls the "followUser" or "unfollowUser" cloud function with the target's object id and flips
 * the button label when the call returns. The button's text is the only follow state the adapter
 * keeps, and follow() reads it to choose which call to make.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.oblevik.pet.utils.ActivityUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendAdapter extends BaseAdapter{
	
	private static String TAG = RecommendAdapter.class.getSimpleName();
	
	private List<AVUser> userList = null;
	
	private Context mContext;
	
	/**
	 * The caller's list is kept by reference and must not be null, since getCount reads its size.
	 */
	public RecommendAdapter(Context mContext, List<AVUser> userList){
		this.mContext = mContext;
		this.userList = userList;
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
		
		ViewHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user, parent, false);
			holder = new ViewHolder();
			holder.userAvatarImg = (ImageView)convertView.findViewById(R.id.iv_avatar);
			holder.userNameTxt = (TextView)convertView.findViewById(R.id.tv_nickname);
			holder.followBtn = (Button)convertView.findViewById(R.id.btn_follow);
			holder.genderImg = (ImageView)convertView.findViewById(R.id.iv_gender);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A failure while binding one user is logged, and the row is still returned.
		try {
			AVUser user = userList.get(position);
			holder.userNameTxt.setText(user.getString("nickname"));
			
			// Only gender values 1 and 2 set an icon; any other clears it.
			if(user.getInt("gender") == 1){
				holder.genderImg.setImageResource(R.drawable.icon_pet_gerden1);
			}else if(user.getInt("gender") == 2){
				holder.genderImg.setImageResource(R.drawable.icon_pet_gerden2);
			}else{
				holder.genderImg.setImageDrawable(null);
			}
			
			String avatarUrl = user.getString("avatar");
			
			Picasso.with(mContext)
				.load(avatarUrl)
				.transform(ActivityUtil.corner(mContext, 0, 100))
				.placeholder(R.drawable.default_avatar)
				.error(R.drawable.default_avatar)
				.into(holder.userAvatarImg);
			
			// Shown with the follow label on every bind since the button belongs to a recycled row.
			holder.followBtn.setVisibility(View.VISIBLE);
			holder.followBtn.setText("关注");
			// A new listener replaces the one left by the row's previous user, so a tap always
			// targets this position's user and this row's button.
			holder.followBtn.setOnClickListener(follow(user, holder.followBtn));
		} catch (Exception e) {
			Log.e(TAG, "recommend adapter.error", e);
		}
		
		return convertView;
	}
	
	private OnClickListener follow(final AVUser targetUser, final Button followBtn){
		return new OnClickListener() {
			@Override
			public void onClick(View v){
				// Disabling the button before the request keeps a second tap from sending a
				// duplicate call; each callback enables it again.
				followBtn.setClickable(false);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("userId", targetUser.getObjectId());
				String btnText = followBtn.getText().toString();
				// The label picks the action: "关注" calls "followUser", "取消关注" calls
				// "unfollowUser", and any other label, such as the "Loading..." set here, sends
				// nothing.
				if(btnText.equals("关注")){
					followBtn.setText("Loading...");
					AVCloud.callFunctionInBackground("followUser", map, new FunctionCallback() {
						@Override
						public void done(Object obj, AVException e) {
							// On failure the label goes back to "关注", so the next tap retries the
							// same call; on success it becomes "取消关注".
							if (e != null) {
								Toast.makeText(mContext, "操作失败，请重试", Toast.LENGTH_LONG).show();
								followBtn.setClickable(true);
								followBtn.setText("关注");
								Log.e(TAG, "followUser error", e);
							}else{
								Toast.makeText(mContext, "关注成功", Toast.LENGTH_LONG).show();
								followBtn.setText("取消关注");
								followBtn.setClickable(true);
							}
						}
					});
				}else if(btnText.equals("取消关注")){
					followBtn.setText("Loading...");
					AVCloud.callFunctionInBackground("unfollowUser", map, new FunctionCallback() {
						@Override
						public void done(Object obj, AVException e) {
							// This mirrors the follow case: a failure restores "取消关注", and a
							// success switches the label back to "关注".
							if (e != null) {
								Log.e(TAG, "unfollowUser error", e);
								Toast.makeText(mContext, "操作失败，请重试", Toast.LENGTH_LONG).show();
								followBtn.setClickable(true);
								followBtn.setText("取消关注");
							}else{
								Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_LONG).show();
								followBtn.setText("关注");
								followBtn.setClickable(true);
							}
						}
					});
				}
			}
		};
	}
	
	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	static class ViewHolder{
		ImageView userAvatarImg,genderImg;
		TextView userNameTxt;
		Button followBtn;
	}
	
}
