/*
 * Binds praise records to rows showing who gave the praise, when, and a preview of the praised
 * feed. getView reads each record's "user" and "feed" objects and shows the feed's image if it has
 * one, otherwise its text cut to ten characters. Taps on the avatar or nickname open UserActivity,
 * and taps on the preview open DetailActivity. Rows are recycled through a ViewHolder kept as the
 * view's tag.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PraiseMeAdapter extends BaseAdapter {
	
	private static String TAG = PraiseMeAdapter.class.getSimpleName();
	
	private List<AVObject> praiseList = null;
	
	private Context mContext = null;
	
	/**
	 * The caller's list is kept by reference and must not be null, since getCount reads its size.
	 * The listeners start activities from this context without a new-task flag, so it needs to be
	 * an Activity.
	 */
	public PraiseMeAdapter(Context mContext, List<AVObject> list){
		this.mContext = mContext;
		this.praiseList = list;
	}
	
	@Override
	public int getCount() {
		return praiseList.size();
	}

	@Override
	public Object getItem(int position) {
		return praiseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(null == convertView){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_praise_me, parent, false);
			holder = new ViewHolder();
			holder.avatarImg = (ImageView)convertView.findViewById(R.id.iv_avatar);
			holder.nicknameTxt = (TextView)convertView.findViewById(R.id.tv_nickname);
			holder.timeTxt = (TextView)convertView.findViewById(R.id.tv_priase_time);
			holder.briefImg = (ImageView)convertView.findViewById(R.id.iv_brief);
			holder.briefTxt = (TextView)convertView.findViewById(R.id.tv_brief);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Any exception while binding, such as a record with no feed, is logged and the row is
		// still returned, so one bad record does not stop the list from drawing.
		try {
			AVObject praise = praiseList.get(position);
			final AVUser user = praise.getAVUser("user");
			holder.avatarImg.setOnClickListener(toUserInfo(user));
			holder.nicknameTxt.setOnClickListener(toUserInfo(user));
			FeedBD feedBD = praise.getAVObject("feed");
			String briefImgUrl = null;
			// A non-empty "imageUrl" string wins over the stored image file; with neither,
			// briefImgUrl stays null and the text preview is used.
			if(null != feedBD.getString("imageUrl") && !feedBD.getString("imageUrl").equals("")){
				briefImgUrl = feedBD.getString("imageUrl");
			}else if(null != feedBD.getImageFile()){
				briefImgUrl = feedBD.getImageFile().getUrl();
			}
			if(null != briefImgUrl){
				Picasso.with(mContext)
					.load(briefImgUrl)
					.placeholder(R.color.g_light_gray)
					.transform(ActivityUtil.corner(mContext, 0, 10))
					.error(R.color.g_light_gray)
					.into(holder.briefImg);
				holder.briefImg.setOnClickListener(toTrendDetail(feedBD.getObjectId()));
				// Both preview views are toggled on every bind because a recycled row may have
				// shown the other kind.
				holder.briefImg.setVisibility(View.VISIBLE);
				holder.briefTxt.setVisibility(View.GONE);
			}else{
				String content = feedBD.getContent();
				// A 12-character text shows its first 10 characters plus "..."; a text of exactly
				// 10 characters is shown whole.
				if(content.length() > 10){
					content = content.substring(0, 10) + "...";
				}
				holder.briefImg.setVisibility(View.GONE);
				holder.briefTxt.setVisibility(View.VISIBLE);
				holder.briefTxt.setText(content);
				holder.briefTxt.setOnClickListener(toTrendDetail(feedBD.getObjectId()));
			}
			holder.nicknameTxt.setText(user.getString("nickname"));
			
			Picasso.with(mContext)
				.load(user.getString("avatar"))
				.transform(ActivityUtil.corner(mContext, 0, 100))
				.placeholder(R.color.g_light_gray)
				.error(R.color.g_light_gray)
				.into(holder.avatarImg);
			
			holder.timeTxt.setText(TimeUtil.convertTimeToFriendlyTime(praise.getCreatedAt()));
		} catch (Exception e) {
			Log.e(TAG, "praise me feed adapter error", e);
		}
		
		return convertView;
	}
	
	/**
	 * Passes only the feed's object id under "feedId", while StaggeredTrendAdapter passes the
	 * whole feed.
	 */
	private OnClickListener toTrendDetail(final String feedId){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("feedId", feedId);
				mContext.startActivity(intent.setClass(mContext, DetailActivity.class));
			}
		};
	}
	
	private OnClickListener toUserInfo(final AVUser user){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The "user" extra is left out when the tapped user equals the signed-in user, so
				// UserActivity then receives no user.
				if(!user.equals(AVUser.getCurrentUser())){
					intent.putExtra("user", user);
				}
				mContext.startActivity(intent.setClass(mContext, UserActivity.class));
			}
		};
	}
	
	/**
	 * Holds the row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	private static class ViewHolder{
		ImageView avatarImg,briefImg;
		TextView nicknameTxt,briefTxt,timeTxt;
	}
	
}
