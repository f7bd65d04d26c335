/*
 * Binds a list of CommentBO records to item_my_comment rows. Each row shows the author's avatar
 * and name, an action label, the target user's name, the comment text, a friendly time and a
 * preview of the commented item as an image or a short text. getView reuses rows through a
 * ViewHolder kept in the row's tag. It reads the signed-in AVUser to label the user's own comments
 * and to hide the user's own name as a target. Clicks on avatar, author or target all go through
 * toUserInfo, which opens UserActivity.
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
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class MyCommentAdapter extends BaseAdapter {


    private static String TAG = MyCommentAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private Context context = null;
    /**
     * Held by reference, not copied; getCommData hands back this same list, so items a caller adds
     * or removes there are what getCount and getView read.
     */
    private List<CommentBO> commData = null;


    public MyCommentAdapter(Context context, List<CommentBO> commData) {
        this.commData = commData;
        this.context = context;
        mInflater = LayoutInflater.from(context);

    }


    public List<CommentBO> getCommData() {
        return commData;
    }


    @Override
    public int getCount() {
        return commData.size();
    }


    @Override
    public Object getItem(int position) {
        return commData.get(position);
    }


    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means there is no row to recycle: inflate one, look up its views once
        // and store them in the tag; otherwise reuse the holder stored earlier.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.item_my_comment, parent, false);
            holder = new ViewHolder();

            holder.avatarImg = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.authorTxt = (TextView) convertView.findViewById(R.id.tv_comment_author);
            holder.targetTxt = (TextView) convertView.findViewById(R.id.tv_comment_target);
            holder.explainTxt = (TextView) convertView.findViewById(R.id.tv_comment_explain);
            holder.contentTxt = (TextView) convertView.findViewById(R.id.tv_comment_content);
            holder.createTimeTxt = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.briefTxt = (TextView) convertView.findViewById(R.id.tv_brief);
            holder.briefImg = (ImageView) convertView.findViewById(R.id.iv_brief);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The commData lookup below is outside the try; everything after it runs inside one try.
        // Any exception there, such as a missing targetUser, is only logged, and the row is
        // returned with whatever was bound before it.
        CommentBO commentBO = commData.get(position);
        try {
            String content = commentBO.getContent();
            // Both the shown name and the click target come from the comment's targetUser pointer.
            String target = commentBO.getAVUser("targetUser").getString("nickname");
            String explain = null;

            // Type 1 and type 2 each pick their own label; any other type leaves explain null,
            // which setText shows as empty text.
            if (commentBO.getType() ==1) {
                explain = " 评论 ";
            } else if (commentBO.getType() == 2) {
                explain = " 回复 ";
            }


            holder.targetTxt.setText(target);
            holder.targetTxt.setOnClickListener(toUserInfo(commentBO.getAVUser("targetUser")));


            // Hidden when the target's nickname equals the signed-in user's, so a comment on the
            // user's own item shows no target name; the match is by nickname text, not by user
            // object.
            if (target.equals(AVUser.getCurrentUser().getString("nickname"))) {
                holder.targetTxt.setVisibility(View.GONE);
            } else {
                holder.targetTxt.setVisibility(View.VISIBLE);
            }


            String author = "";
            // When the author equals the signed-in user, a fixed label replaces the nickname.
            if (commentBO.getAuthor().equals(AVUser.getCurrentUser())) {
                author = "你";
            } else {
                author = commentBO.getAuthor().getString("nickname");
            }


            String briefImgUrl = commentBO.getString("image");
            String brief = commentBO.getString("brief");

            // The image preview takes precedence over the text brief, and only one of the two is
            // made visible. A comment with neither hides both.
            if (briefImgUrl != null && !briefImgUrl.equals("")) {

                // The AVFile is built only to turn the stored image URL into a 150 by 150
                // thumbnail URL; its name uses the comment's object id and its metadata map is
                // empty.
                AVFile avFile = new AVFile(commentBO.getObjectId()+"_comment.png", briefImgUrl, new HashMap<String, Object>());

                String thumbnail = avFile.getThumbnailUrl(false, 150, 150);

                holder.briefTxt.setVisibility(View.GONE);

                holder.briefImg.setVisibility(View.VISIBLE);

                Picasso.with(context)
                        .load(thumbnail)
                        .transform(ActivityUtil.corner(context, 0, 10))
                        .placeholder(R.color.g_light_gray)
                        .error(R.color.g_light_gray)
                        .into(holder.briefImg);
            } else if (brief != null && !brief.equals("")) {
                holder.briefTxt.setVisibility(View.VISIBLE);

                holder.briefTxt.setText(commentBO.getString("brief"));

                holder.briefImg.setVisibility(View.GONE);
            } else {
                holder.briefTxt.setVisibility(View.GONE);
                holder.briefImg.setVisibility(View.GONE);
            }

            holder.authorTxt.setText(author);
            holder.explainTxt.setText(explain);
            holder.contentTxt.setText(content);

            String createTime = "";
            // A null createdAt takes a fixed label; otherwise the date is formatted to the minute
            // as yyyy-MM-dd HH:mm and that string is passed to TimeUtil.friendlyTime.
            if (commentBO.getCreatedAt() == null) {
                createTime = "刚刚";
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                createTime = TimeUtil.friendlyTime(formatter.format(commentBO.getCreatedAt()));
            }

            holder.createTimeTxt.setText(createTime);

            String avatar = commentBO.getAuthor().getString("avatar");

            Picasso.with(context)
                    .load(avatar)
                    .transform(ActivityUtil.corner(context, 0, 100))
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.avatarImg);

            // Avatar and name both open the author's profile; the listeners are set on every bind,
            // so a recycled row never keeps the previous comment's author.
            holder.avatarImg.setOnClickListener(toUserInfo(commentBO.getAuthor()));
            holder.authorTxt.setOnClickListener(toUserInfo(commentBO.getAuthor()));
        } catch (Exception e) {
            Log.e(TAG, "my comment adapter error", e);
        }
        return convertView;
    }


    /**
     * The user goes into the "user" extra only when it is not the signed-in user, so tapping one's
     * own avatar or name starts UserActivity with no extra.
     */
    private View.OnClickListener toUserInfo(final AVUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                if (!user.equals(AVUser.getCurrentUser())) {
                    intent.putExtra("user", user);
                }
                context.startActivity(intent.setClass(context, UserActivity.class));
            }
        };
    }


    /**
     * Caches one row's view lookups; made once per inflated row and read back from the tag when
     * the row is recycled.
     */
    private static class ViewHolder {
        ImageView avatarImg;
        TextView authorTxt;
        TextView targetTxt;
        TextView createTimeTxt;
        TextView contentTxt;
        TextView explainTxt;
        TextView briefTxt;
        ImageView briefImg;


    }
}
