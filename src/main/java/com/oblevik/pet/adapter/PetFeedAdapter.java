/*
 * Binds FeedBD posts to item_my_trend rows showing a square image or video cover, text, praise and
 * comment counts and a friendly time. Rows are recycled through a ViewHolder kept in the tag, and
 * every bind resets each view an earlier feed may have changed. praiseFeeds, set through
 * setPraiseFeeds, decides for each row whether the praise icon shows as already liked. A tap on
 * the praise area calls the cloud function praise in the background. Its callback compares the
 * feed with the praise layout's tag, so only a row still showing that feed is updated.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.QiniuUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PetFeedAdapter extends BaseAdapter {


    private static String TAG = PetFeedAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context mContext = null;
    private List<FeedBD> feeds = null;
    /**
     * Null until setPraiseFeeds is called; while null, every row shows the plain icon and stays
     * tappable.
     */
    private List<AVObject> praiseFeeds = null;
    /**
     * Read once in the constructor; it sizes the square image view and the thumbnail requests.
     */
    private int deviceWidth;

    public PetFeedAdapter(List<FeedBD> feeds, Context context) {
        this.feeds = feeds;
        this.mContext = context;
        deviceWidth = ActivityUtil.getDeviceWidth(context);
        mInflater = LayoutInflater.from(mContext);
    }


    /**
     * Only stores and returns the list; rows already drawn keep their icon until getView binds
     * them again.
     */
    public List<AVObject> setPraiseFeeds(List<AVObject> praiseFeeds) {
        this.praiseFeeds = praiseFeeds;
        return this.praiseFeeds;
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
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.item_my_trend, parent, false);
            holder = new ViewHolder();

            holder.praiseLay = (LinearLayout) convertView.findViewById(R.id.lay_praise);
            holder.commentLay = (LinearLayout) convertView.findViewById(R.id.lay_comment);
            holder.contentTxt = (TextView) convertView.findViewById(R.id.tv_feed_content);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.tv_trends_addtime);
            holder.praiseCountTxt = (TextView) convertView.findViewById(R.id.tv_praise_count);
            holder.commentCountTxt = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder.trendImg = (ImageView) convertView.findViewById(R.id.iv_feed_img);
            holder.praiseImg = (ImageView) convertView.findViewById(R.id.iv_praise);
            holder.playImg = (ImageView) convertView.findViewById(R.id.iv_play);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            FeedBD feed = feeds.get(position);

            int contentType = feed.getInt("contentType");

            if(contentType == 2) {  //2.图片; 3.视频

                // Each branch sets the play icon, since a recycled row may still show it from a
                // video feed.
                holder.playImg.setVisibility(View.GONE);

            }else if(contentType == 3) {

                holder.playImg.setVisibility(View.VISIBLE);
            } else {

                holder.playImg.setVisibility(View.GONE);
            }

            String thumbnail = null;

            // Branch order picks the source. With no file and type 2, imageUrl is clipped through
            // QiniuUtil to half the width; type 3 uses imageUrl unchanged; otherwise an attached
            // file gives a full-width thumbnail. With a width of 1080, a type 2 URL is clipped to
            // 540 by 540 and a file thumbnail asks for 1080 by 1080. A type 2 feed with a file
            // takes the third branch, and when no branch applies the thumbnail stays null and the
            // image is hidden.
            if(feed.getImageFile() == null && feed.getInt("contentType") == 2) {
                thumbnail = feed.getString("imageUrl");
                thumbnail = QiniuUtil.getClipThumbnail(thumbnail, deviceWidth/2, deviceWidth/2);
            } else if(feed.getInt("contentType") == 3) {

                thumbnail = feed.getString("imageUrl");

            } else if (feed.getImageFile() != null){
                thumbnail = feed.getImageFile().getThumbnailUrl(false, deviceWidth, deviceWidth);
            }
            if (thumbnail != null) {
                // Whatever the thumbnail's size, the view is forced to a square as wide as the
                // device.
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageParams.width = deviceWidth;
                imageParams.height = deviceWidth;

                holder.trendImg.setLayoutParams(imageParams);
                holder.trendImg.setVisibility(View.VISIBLE);

                Picasso.with(mContext)
                        .load(thumbnail)
                        .placeholder(R.color.g_light_gray)
                        .error(R.color.g_light_gray)
                        .into(holder.trendImg);

                // The image and the comment area both open DetailActivity for this feed.
                holder.trendImg.setOnClickListener(toTrendDetail(feed));
            } else {
                holder.trendImg.setVisibility(View.GONE);

            }

            String content = feed.getContent();
            // A null content is hidden like an empty one.
            if(content != null && content.length() > 0) {
                holder.contentTxt.setVisibility(View.VISIBLE);
                holder.contentTxt.setText(feed.getContent());
            } else {
                holder.contentTxt.setVisibility(View.GONE);
            }

            holder.commentCountTxt.setText(feed.getCommentCount() + "");
            holder.praiseCountTxt.setText(feed.getPraiseCount() + "");
            holder.timeTxt.setText(TimeUtil.convertTimeToFriendlyTime(feed.getCreatedAt()));

            holder.commentLay.setOnClickListener(toTrendDetail(feed));
            holder.praiseLay.setClickable(false);
            // The tag names the feed the row shows now. The plain icon is set first, so a
            // recycled row keeps no liked icon when no record below matches.
            holder.praiseLay.setTag(feed);
            holder.praiseImg.setImageResource(R.drawable.icon_praise);

            // setOnClickListener also makes the layout clickable again, so the clickable state set
            // below decides whether a tap sends a praise.
            holder.praiseLay.setOnClickListener(praise(feed, holder.praiseImg, holder.praiseCountTxt, holder.praiseLay));

            // With a non-empty list, the icon ends liked and the layout unclickable only if some
            // record's feed equals this feed. For records [A, B] and a row showing B, the first
            // pass sets plain and clickable, then the second sets liked and unclickable and
            // breaks. An empty list runs no pass and keeps the plain icon and the clickable state
            // from setOnClickListener.
            if(praiseFeeds != null) {
                for(int i=0; i<praiseFeeds.size(); i++) {
                    if(praiseFeeds.get(i).get("feed").equals(feed)) {
                        holder.praiseImg.setImageResource(R.drawable.icon_alre_praise);
                        holder.praiseLay.setClickable(false);
                        break;
                    } else {
                        holder.praiseImg.setImageResource(R.drawable.icon_praise);
                        holder.praiseLay.setClickable(true);
                    }
                }
            } else {
                holder.praiseLay.setClickable(true);
                holder.praiseImg.setImageResource(R.drawable.icon_praise);
            }

        } catch (Exception e) {
            Log.e(TAG, "PetFeedAdapter.error", e);
        }
        return convertView;
    }


    /**
     * Sends the feed as the "feed" extra to DetailActivity.
     */
    private View.OnClickListener toTrendDetail(final FeedBD feedBD) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("feed", feedBD);
                mContext.startActivity(intent.setClass(mContext, DetailActivity.class));
            }
        };
    }


    /**
     * Builds one row's tap handler; it captures the feed and the row's views, which may be rebound
     * to another feed before the call returns.
     */
    private View.OnClickListener praise(final FeedBD feed, final ImageView praiseIcon, final TextView praiseCountTxt, final LinearLayout praiseLay) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the request so a second tap cannot send another praise while one
                // is pending; it is enabled again only on failure.
                praiseLay.setClickable(false);

                Map<String, Object> map = new HashMap<>();
                map.put("feedId", feed.getObjectId());
                // The parameters are the feed's object id and the object id of the feed's author.
                map.put("userId", feed.getAuthor().getObjectId());

                AVCloud.callFunctionInBackground("praise", map, new FunctionCallback() {
                    public void done(Object object, AVException e) {
                        if (e != null) {
                            Log.e(TAG, "praise error", e);
                            Toast.makeText(mContext, "太火了，网络出现了一点小拥堵，请您稍后再试吧", Toast.LENGTH_LONG).show();
                            // On failure the icon and count stay as they were, and the user can
                            // tap again.
                            praiseLay.setClickable(true);
                        } else {
                            Toast.makeText(mContext, "点赞成功", Toast.LENGTH_LONG).show();
                            // The count shown is the stored praiseCount plus one, e.g. 4 becomes
                            // 5. The feed object itself is not updated. A row recycled for
                            // another feed meanwhile is left as it is.
                            if (feed.equals(praiseLay.getTag())) {
                                praiseCountTxt.setText((feed.getInt("praiseCount") + 1) + "");
                                praiseIcon.setImageResource(R.drawable.icon_alre_praise);
                            }
                        }
                    }
                });


            }
        };
    }


    /**
     * Cached views of one row, stored in the row's tag.
     */
    private static class ViewHolder {
        LinearLayout praiseLay;
        LinearLayout commentLay;
        TextView praiseCountTxt;
        TextView commentCountTxt;
        TextView timeTxt;
        TextView contentTxt;
        ImageView trendImg;
        ImageView praiseImg;
        ImageView playImg;
    }


}
