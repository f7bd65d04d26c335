/*
 * Supplies feed rows to a list view and sends praise actions to the cloud. getView binds each
 * feed's author star, avatar and nickname, and an optional square picture whose URL depends on
 * contentType. It also binds a pet strip for type 2 feeds, praise and comment counts, time and
 * text. A feed counts as already praised when it equals the "feed" value of a record in
 * praiseFeeds, set through setPraiseFeeds. The praise listener calls the "praise" cloud function,
 * and on success adds a local record and raises the count, so the next redraw shows the praised
 * state. Other clicks open DetailActivity, UserActivity, PetActivity or StarInfoDialog.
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
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.ui.dialog.StarInfoDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.QiniuUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.oblevik.pet.utils.UserUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends BaseAdapter {
    private static String TAG = FeedAdapter.class.getSimpleName();

    /**
     * Feeds shown, one per row; must not be null, because getCount calls size on it.
     */
    private List<FeedBD> feeds = null;
    /**
     * Praise records, each holding a praised feed under "feed"; null means none are known yet, and
     * a successful praise creates the list.
     */
    private List<AVObject> praiseFeeds = null;
    private Context mContext = null;
    /**
     * Species icons indexed directly by PetBO.getSpecies(), so valid species values run from 0 to
     * 6.
     */
    int species[] = {R.drawable.pet_dog, R.drawable.pet_cat, R.drawable.pet_hare, R.drawable.pet_birds, R.drawable.pet_shiri, R.drawable.pet_tortoise,
                     R.drawable.pet_unknown};
    /**
     * Device width from ActivityUtil, read once in the constructor and used to size the feed
     * picture and its thumbnail.
     */
    private int deviceWidth;

    private LayoutInflater mInflater;

    public FeedAdapter(List<FeedBD> feeds, Context context) {
        this.feeds = feeds;
        this.mContext = context;
        this.deviceWidth = ActivityUtil.getDeviceWidth(context);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the praise records and returns the same list. Rows already drawn keep their praise
     * icon until getView binds them again.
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
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    // Inflates the feed row and binds the feed to it.
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        // Only a freshly inflated row looks up its child views; a recycled row reuses the
        // ViewHolder kept in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_trend, parent, false);
            holder = new ViewHolder();
            holder.nicknameTxt = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.avatarImg = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.contentTxt = (TextView) convertView.findViewById(R.id.tv_feed_content);
            holder.trendImg = (ImageView) convertView.findViewById(R.id.iv_trends_img);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.tv_trends_addtime);
            holder.levelImg = (ImageView) convertView.findViewById(R.id.iv_rank);
            holder.commentLay = (LinearLayout) convertView.findViewById(R.id.lay_comment);
            holder.playImg = (ImageView) convertView.findViewById(R.id.iv_play);
            holder.commentCountTxt = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder.praiseLay = (LinearLayout) convertView.findViewById(R.id.lay_praise);
            holder.praiseCountTxt = (TextView) convertView.findViewById(R.id.tv_praise_count);
            holder.praiseImg = (ImageView) convertView.findViewById(R.id.iv_praise);
            holder.petLay = (LinearLayout) convertView.findViewById(R.id.lay_pet);
            holder.petNickname = (TextView) convertView.findViewById(R.id.tv_pet_nickname);
            holder.petAvatarImg = (ImageView) convertView.findViewById(R.id.iv_pet_avatar);
            holder.petSpeciesImg = (ImageView) convertView.findViewById(R.id.iv_pet_species);
            holder.starImg = (ImageView) convertView.findViewById(R.id.iv_star);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding is logged and the row is still returned, keeping whatever
        // was set before the failure.
        try {
            final FeedBD feed = feeds.get(position);
            int resourceId;
            int star;

            // The staff account gets the multicolour star and level -1; other users get the icon
            // for their star value, and icon id 0 hides the star.
            if (feed.getAuthor().getInt("userId") == UserUtil.STAFF_USER_ID) {
                resourceId = R.drawable.star_multicolour;
                star = -1;
            } else {
                resourceId = UserUtil.getStarIcon(feed.getAuthor().getInt("star"));
                star = feed.getAuthor().getInt("star");
            }

            if (resourceId == 0) { // 用户为默认用户
                holder.starImg.setVisibility(View.GONE);

            } else { // 根据不同用户等级，设置右上角的小图标
                holder.starImg.setVisibility(View.VISIBLE);
                holder.starImg.setImageResource(resourceId);
            }

            holder.starImg.setOnClickListener(showStarInfoDialog(star));

            int contentType = feed.getInt("contentType");
            // Only contentType 3 shows the play overlay; 2 and every other value hide it, so
            // recycled rows never keep a stale overlay.
            if (contentType == 2) {
                holder.playImg.setVisibility(View.GONE);

            } else if (contentType == 3) {
                holder.playImg.setVisibility(View.VISIBLE);

            } else {
                holder.playImg.setVisibility(View.GONE);

            }

            // The URL is chosen in order. Type 2 without a file uses imageUrl cropped by QiniuUtil
            // to a half-width square, and type 3 uses imageUrl unchanged. Otherwise an attached
            // file gives a full-width thumbnail. Type 2 with a file falls through to that last
            // branch. For example, with deviceWidth 1080 the type 2 crop is 540 by 540.
            String url = null;
            if (feed.getImageFile() == null && feed.getInt("contentType") == 2) {
                url = feed.getString("imageUrl");
                url = QiniuUtil.getClipThumbnail(url, deviceWidth / 2, deviceWidth / 2);

            } else if (feed.getInt("contentType") == 3) {
                url = feed.getString("imageUrl");
            } else if (feed.getImageFile() != null) {
                url = feed.getImageFile().getThumbnailUrl(false, deviceWidth, deviceWidth);
            }

            if (url != null) { // 内容有图片
                // The picture is made square with side deviceWidth minus 16 dp. With deviceWidth
                // 1080 and 16 dp converting to 48 px, both sides are 1032.
                int offset = ActivityUtil.dip2px(mContext, 16);
                int dimension = deviceWidth - offset;
                // Fresh layout params are built on every bind, so the size does not depend on what
                // a recycled row had.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.width = dimension;
                layoutParams.height = dimension;
                holder.trendImg.setLayoutParams(layoutParams);
                Picasso.with(mContext).load(url).placeholder(R.color.g_light_gray).error(R.color.g_light_gray).into(holder.trendImg);
                // Tapping the picture opens the same detail screen as the comment area.
                holder.trendImg.setOnClickListener(toTrendDetail(feed));
                holder.trendImg.setVisibility(View.VISIBLE);
            } else { // 内容无图片
                holder.trendImg.setVisibility(View.GONE);
            }

            // The "" prefix makes a null nickname show as the text "null".
            String nickname = "" + feed.getAuthor().getString("nickname");
            String avatar = feed.getAuthor().getString("avatar");

            Picasso.with(mContext).load(avatar).transform(ActivityUtil.corner(mContext, 0, 100)).placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar).into(holder.avatarImg);

            holder.nicknameTxt.setText(nickname);
            holder.nicknameTxt.setOnClickListener(toUserInfo(feed.getAuthor()));
            holder.avatarImg.setOnClickListener(toUserInfo(feed.getAuthor()));

            // Type 1 hides the pet strip, and type 2 shows the pet's avatar, nickname and species
            // icon; other types leave the strip's visibility as it was.
            if (feed.getType() == 1) {
                holder.petLay.setVisibility(View.GONE);
            } else if (feed.getType() == 2) {
                holder.petLay.setVisibility(View.VISIBLE);
                final PetBO petBO = feed.getPet();
                Picasso.with(mContext).load(petBO.getAvatar()).transform(ActivityUtil.corner(mContext, 0, 20)).placeholder(R.color.lucency)
                        .error(R.color.lucency).into(holder.petAvatarImg);
                // The pet avatar opens PetActivity for that pet.
                holder.petAvatarImg.setOnClickListener(toPetInfo(petBO));

                holder.petNickname.setText(petBO.getNickname());
                holder.petSpeciesImg.setImageResource(species[petBO.getSpecies()]);
            }

            // 设置点赞数目和评论数目
            int praiseCount = feed.getPraiseCount();
            int commantCount = feed.getCommentCount();
            // Negative counts are shown as 0; for example, a praise count of -1 displays "0".
            if (praiseCount < 0) {
                praiseCount = 0;
            }
            if (commantCount < 0) {
                commantCount = 0;
            }
            holder.praiseCountTxt.setText(praiseCount + "");
            holder.commentCountTxt.setText(commantCount + "");

            // TimeUtil.convertTimeToFriendlyTime receives the creation date directly and returns
            // the text shown.
            holder.timeTxt.setText(TimeUtil.convertTimeToFriendlyTime(feed.getCreatedAt()));
            String content = feed.getContent();
            // Empty or missing content hides the text view so no blank line takes space.
            if (content != null && content.length() > 0) {
                holder.contentTxt.setVisibility(View.VISIBLE);
                holder.contentTxt.setText(feed.getContent());
            } else {
                holder.contentTxt.setVisibility(View.GONE);
            }

            // The comment area opens the feed's detail screen.
            holder.commentLay.setOnClickListener(toTrendDetail(feed));
            // setClickable(false) does not last: setOnClickListener makes the praise area clickable
            // again. The area is disabled below only when this feed is found among the praise
            // records.
            holder.praiseLay.setClickable(false);
            holder.praiseLay.setOnClickListener(praise(feed, holder.praiseLay));

            // The loop stops at the first record whose feed equals this row's feed and shows the
            // praised icon. Each miss before that resets the icon to unpraised and the area to
            // clickable, so the praised state is kept only on a match.
            if (praiseFeeds != null) {
                for (int i = 0; i < praiseFeeds.size(); i++) {
                    if (praiseFeeds.get(i).get("feed").equals(feed)) {
                        holder.praiseImg.setImageResource(R.drawable.icon_alre_praise);
                        holder.praiseLay.setClickable(false);
                        break;
                    } else {
                        holder.praiseImg.setImageResource(R.drawable.icon_praise);
                        holder.praiseLay.setClickable(true);
                    }
                }
            } else {
                // With no records known, every feed is shown as not yet praised and can be
                // praised.
                holder.praiseLay.setClickable(true);
                holder.praiseImg.setImageResource(R.drawable.icon_praise);
            }
        } catch (Exception e) {
            Log.e(TAG, "FeedAdapter.error", e);
        }

        return convertView;
    }

    /**
     * Child views of one row, found once at inflate time and reused while the row is recycled.
     */
    private static class ViewHolder {
        ImageView avatarImg;
        TextView nicknameTxt;
        TextView contentTxt;
        ImageView trendImg;
        TextView timeTxt;
        ImageView levelImg;
        LinearLayout petLay;
        LinearLayout commentLay;
        LinearLayout praiseLay;
        ImageView praiseImg;
        TextView petNickname;
        ImageView petAvatarImg;
        ImageView petSpeciesImg;
        TextView praiseCountTxt;
        TextView commentCountTxt;
        ImageView playImg;
        ImageView starImg;

    }

    /**
     * Passes the feed itself as the "feed" extra to DetailActivity; the picture and the comment
     * area both use this listener.
     */
    private View.OnClickListener toTrendDetail(final FeedBD feedBD) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("feed", feedBD);
                mContext.startActivity(intent.setClass(mContext, DetailActivity.class));
            }
        };
    }

    /**
     * Opens UserActivity, adding the "user" extra only when the clicked user is not equal to the
     * current user.
     */
    private View.OnClickListener toUserInfo(final AVUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (!user.equals(AVUser.getCurrentUser())) {
                    intent.putExtra("user", user);
                }
                mContext.startActivity(intent.setClass(mContext, UserActivity.class));
            }
        };
    }

    /**
     * Passes the pet as the "pet" extra to PetActivity.
     */
    private View.OnClickListener toPetInfo(final PetBO pet) {
        return new View.OnClickListener() {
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
     * The level is captured when the row is bound; -1 marks the staff account.
     */
    private View.OnClickListener showStarInfoDialog(final int starLevel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StarInfoDialog(mContext, starLevel).show();
            }
        };
    }

    /**
     * Builds the praise handler for one feed and its praise area. The area is made unclickable at
     * once, so further taps are ignored while the request is pending. The cloud function receives
     * the feed's object id as "feedId" and the feed author's object id as "userId".
     */
    private View.OnClickListener praise(final FeedBD feed, final LinearLayout praiseLay) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                praiseLay.setClickable(false);
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("feedId", feed.getObjectId());
                params.put("userId", feed.getAuthor().getObjectId());

                AVCloud.callFunctionInBackground("praise", params, new FunctionCallback() {
                    @Override
                    public void done(Object object, AVException e) {
                        // On failure the error is logged, a toast is shown and the area becomes
                        // clickable again so the praise can be retried.
                        if (e != null) {
                            Log.e(TAG, "praise error", e);
                            Toast.makeText(mContext, "太火了，网络出现了一点小拥堵，请您稍后再试吧", Toast.LENGTH_LONG).show();
                            praiseLay.setClickable(true);
                        } else {
                            // On success praiseCount is raised locally and a record is added to
                            // praiseFeeds, a new list if setPraiseFeeds was never called. The redraw
                            // then shows the praised icon and the new count without a refetch.
                            AVObject praiseRecord = new AVObject();
                            feed.increment("praiseCount");
                            praiseRecord.put("feed", feed);
                            if (praiseFeeds == null) {
                                praiseFeeds = new ArrayList<AVObject>();
                            }
                            praiseFeeds.add(praiseRecord);
                            // Redraws every row; getView then finds the new record for this feed
                            // and keeps its praise area disabled.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        };
    }

}
