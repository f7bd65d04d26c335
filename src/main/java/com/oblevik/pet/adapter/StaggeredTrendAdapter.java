/*
 * Binds feeds to cards sized for half the device width. Each card shows the author's avatar,
 * nickname and star badge, an optional pet strip, text, and an image or video thumbnail. The
 * constructor caches the inflater and the cell width, which getView uses to cap image size and
 * request thumbnails. getView chooses the layout from the feed's "type" and "contentType" values.
 * It attaches click listeners from the private factory methods, which open the star dialog,
 * DetailActivity, UserActivity or PetActivity. Rows are recycled through a ViewHolder tag.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.ui.dialog.StarInfoDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.QiniuUtil;
import com.oblevik.pet.utils.UserUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StaggeredTrendAdapter extends BaseAdapter{
	
	private static String TAG = StaggeredTrendAdapter.class.getSimpleName();
	
	private List<FeedBD> feeds = null;
	
	private Context mContext = null;
	
	/**
	 * Species icons indexed by PetBO.getSpecies(), so the valid values are 0 to 6. A value outside
	 * that range throws inside getView's try block, and the rest of that card stays unbound.
	 */
	int[] species = {
			R.drawable.pet_dog, R.drawable.pet_cat,
			R.drawable.pet_hare, R.drawable.pet_birds, 
			R.drawable.pet_shiri, R.drawable.pet_tortoise, 
			R.drawable.pet_unknown
		};
	
	private int cellWidth;
	
	private LayoutInflater mInflater;
	
	/**
	 * The list is kept by reference and must not be null. On a device 1080 pixels wide, cellWidth
	 * is 540.
	 */
	public StaggeredTrendAdapter(List<FeedBD> feeds, Context mContext){
		this.feeds = feeds;
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		cellWidth = ActivityUtil.getDeviceWidth(mContext) / 2;
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Object getItem(int position) {
		return feeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_home_trend, parent, false);
			
			holder.playImg = (ImageView)convertView.findViewById(R.id.iv_play);
			holder.trendImg = (ImageView)convertView.findViewById(R.id.iv_home_trends_img);
			holder.avatarImg = (ImageView)convertView.findViewById(R.id.iv_avatar);
			holder.contentTxt = (TextView)convertView.findViewById(R.id.tv_content);
			holder.texContentLay = (RelativeLayout)convertView.findViewById(R.id.lay_text_content);
			holder.lineView = convertView.findViewById(R.id.view_line);
			holder.nicknameTxt = (TextView)convertView.findViewById(R.id.tv_nickname);
			holder.petLay = (LinearLayout)convertView.findViewById(R.id.lay_pet);
			holder.petNickname = (TextView)convertView.findViewById(R.id.tv_pet_nickname);
			holder.petAvatarImg = (ImageView)convertView.findViewById(R.id.iv_pet_avatar);
			holder.petSpeciesImg = (ImageView)convertView.findViewById(R.id.iv_pet_species);
			holder.starImg = (ImageView)convertView.findViewById(R.id.iv_star);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		try {
			FeedBD feedBD = feeds.get(position);
			
			int resId = 0, starLevel = 0;
			
			// A staff author always gets the multicolour star and level -1 for the dialog. Other
			// authors get the icon for their "star" value, and an icon id of 0 hides the badge.
			if(feedBD.getAuthor().getInt("userId") == UserUtil.STAFF_USER_ID){
				resId = R.drawable.star_multicolour;
				starLevel = -1;
			}else{
				resId = UserUtil.getStarIcon(feedBD.getAuthor().getInt("star"));
				starLevel = feedBD.getAuthor().getInt("star");
			}
			
			if(0 == resId){
				holder.starImg.setVisibility(View.GONE);
			}else{
				holder.starImg.setVisibility(View.VISIBLE);
				holder.starImg.setImageResource(resId);
			}
			holder.starImg.setOnClickListener(showStarInfoDialog(starLevel));
			
			Picasso.with(mContext)
					.load(feedBD.getAuthor().getString("avatar"))
					.transform(ActivityUtil.corner2(mContext, 0, 100))
					.placeholder(R.drawable.default_avatar)
					.error(R.drawable.default_avatar)
					.into(holder.avatarImg);
			holder.avatarImg.setOnClickListener(toUserInfo(feedBD.getAuthor()));
			holder.nicknameTxt.setText(feedBD.getAuthor().getString("nickname"));
			
			// Type 1 hides the pet strip and type 2 fills it from the feed's pet; other types
			// leave the strip as the recycled row last had it.
			if(feedBD.getType() == 1){
				holder.petLay.setVisibility(View.GONE);
			}else if(feedBD.getType() == 2){
				holder.petLay.setVisibility(View.VISIBLE);
				
				PetBO pet = feedBD.getPet();
				Picasso.with(mContext)
						.load(pet.getAvatar())
						.transform(ActivityUtil.corner(mContext, 0, 20))
						.placeholder(R.color.lucency)
						.error(R.color.lucency)
						.into(holder.petAvatarImg);
				holder.petAvatarImg.setOnClickListener(toPetInfo(pet));
				holder.petNickname.setText(pet.getNickname());
				holder.petSpeciesImg.setImageResource(species[pet.getSpecies()]);
			}
			
			// Content type 1 is drawn as text only, with the first background and with the divider
			// and image hidden. Other types use the second background and show both.
			if(feedBD.getInt("contentType") == 1){
				holder.texContentLay.setBackgroundResource(R.drawable.fillet_white_bg);
				holder.lineView.setVisibility(View.GONE);
				holder.trendImg.setVisibility(View.GONE);
			}else{
				holder.texContentLay.setBackgroundResource(R.drawable.fillet_below_left_right_white);
				holder.lineView.setVisibility(View.VISIBLE);
				holder.trendImg.setVisibility(View.VISIBLE);
			}
			
			// Only content type 3 shows the play icon.
			int contentType = feedBD.getInt("contentType");
			if(contentType == 2){
				holder.playImg.setVisibility(View.GONE);
			}else if(contentType == 3){
				holder.playImg.setVisibility(View.VISIBLE);
			}else{
				holder.playImg.setVisibility(View.GONE);
			}
			
			// Text is capped at 55 characters, so a 60-character post shows its first 55 plus
			// "...". Empty or missing text hides the view.
			int contentLength = feedBD.getContent() == null ? 0 : feedBD.getContent().length(); 
			if(contentLength > 0 && contentLength <= 55){
				holder.contentTxt.setText(feedBD.getContent());
				holder.contentTxt.setVisibility(View.VISIBLE);
			}else if(contentLength > 55){
				holder.contentTxt.setText(feedBD.getContent().substring(0, 55) + "...");
				holder.contentTxt.setVisibility(View.VISIBLE);
			}else{
				holder.contentTxt.setText("");
				holder.contentTxt.setVisibility(View.GONE);
			}
			
			String trendUrl = null;
			// The image is capped at cellWidth wide and twice that tall, so a 540 cell allows at
			// most 540 by 1080.
			holder.trendImg.setMaxWidth(cellWidth);
			holder.trendImg.setMaxHeight(cellWidth * 2);
			// Content type 3 uses the stored "imageUrl" as it is. Otherwise an attached image file
			// gives a cellWidth-square thumbnail, and with no file the "imageUrl" goes through
			// QiniuUtil.getClipThumbnail at the same size. The image is still requested for
			// content type 1, even though the view is hidden.
			if(feedBD.getImageFile() != null || feedBD.getInt("contentType") == 3){
				if(feedBD.getInt("contentType") == 3){
					trendUrl = feedBD.getString("imageUrl");
				}else{
					trendUrl = feedBD.getImageFile().getThumbnailUrl(false, cellWidth, cellWidth);
				}
			}else {
				trendUrl = feedBD.getString("imageUrl");
				trendUrl = QiniuUtil.getClipThumbnail(trendUrl, cellWidth, cellWidth);
			}
			Picasso.with(mContext).load(trendUrl)
					.transform(ActivityUtil.corner2(mContext, 0, 3))
					.placeholder(R.drawable.fillet_white_bg2)
					.error(R.drawable.fillet_white_bg2)
					.into(holder.trendImg);
			// Both the image and the text open the detail screen for this feed.
			holder.trendImg.setOnClickListener(toTrendDetail(feedBD));
			
			holder.contentTxt.setOnClickListener(toTrendDetail(feedBD));
			
		} catch (Exception e) {
			Log.e(TAG, "StaggeredTrendAdapter.error", e);
		}
		
		return convertView;
	}
	
	/**
	 * The dialog receives the same level chosen for the badge, including -1 for staff.
	 */
	private OnClickListener showStarInfoDialog(final int starLevel){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				new StarInfoDialog(mContext, starLevel).show();
			}
		};
	}
	
	/**
	 * Puts the whole FeedBD into the intent under "feed", which requires it to be Parcelable or
	 * Serializable.
	 */
	private OnClickListener toTrendDetail(final FeedBD feed){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("feed", feed);
				mContext.startActivity(intent.setClass(mContext, DetailActivity.class));
			}
		};
	}
	
	private OnClickListener toUserInfo(final AVUser user){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The "user" extra is left out when the author is the signed-in user, so
				// UserActivity then receives no user.
				if(!user.equals(AVUser.getCurrentUser())){
					intent.putExtra("user", user);
				}
				mContext.startActivity(intent.setClass(mContext, UserActivity.class));
			}
		};
	}
	
	private OnClickListener toPetInfo(final PetBO pet){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("pet", pet);
				intent.setClass(mContext, PetActivity.class);
				mContext.startActivity(intent);
			}
		};
	}
	
	/**
	 * Caches every child view the bind touches so findViewById runs only when a row is inflated.
	 */
	private final class ViewHolder{
		ImageView playImg,trendImg,avatarImg,starImg,petSpeciesImg,petAvatarImg;
		TextView contentTxt,nicknameTxt,petNickname;
		RelativeLayout texContentLay;
		View lineView;
		LinearLayout petLay;
	}

}
