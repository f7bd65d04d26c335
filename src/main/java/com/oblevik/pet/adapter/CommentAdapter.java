/*
 * Supplies comment rows to a list view, binding each comment in commData to a recycled or newly
 * inflated row. getView caches a row's child views in a ViewHolder stored as the row's tag. It
 * then fills the author's star icon, shortened nickname, content, relative time and avatar. Reply
 * rows (type 2) also show the target user's name and star. Star clicks open StarInfoDialog with
 * the captured level, and avatar or name clicks open UserActivity. getCommData hands out the same
 * list the adapter reads, so changes made through it show on the next redraw.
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

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.ui.dialog.StarInfoDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.oblevik.pet.utils.UserUtil;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private static String TAG = CommentAdapter.class.getSimpleName();
    /**
     * Backing list read by getCount, getItem and getView; it must not be null, because getCount
     * calls size on it.
     */
    private List<CommentBO> commData = null;
    private Context context = null;
    private LayoutInflater mInflater;

    public CommentAdapter(Context context, List<CommentBO> commData) {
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
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a freshly inflated row looks up its child views. A recycled row already carries its
        // ViewHolder as tag, which avoids repeated findViewById calls while scrolling.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_comment_detail, parent, false);
            holder = new ViewHolder();
            holder.avatarImg = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.nicknameTxt = (TextView) convertView.findViewById(R.id.tv_nickname);
            holder.contentTxt = (TextView) convertView.findViewById(R.id.tv_comment_content);
            holder.createTimeTxt = (TextView) convertView.findViewById(R.id.tv_comment_time);
            holder.targetName = (TextView) convertView.findViewById(R.id.tv_targetname);
            holder.replyTxt = (TextView) convertView.findViewById(R.id.tv_reply_str);
            holder.starImg = (ImageView) convertView.findViewById(R.id.iv_star);
            holder.targetStarImg = (ImageView) convertView.findViewById(R.id.iv_star2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception while binding, such as a missing author, is logged and the row is still
        // returned, keeping whatever values were set before the failure.
        try {
            CommentBO commentBO = commData.get(position);
            int resourceId;
            int starLevel;

            // 官方账号，显示彩色星星
            if (commentBO.getAuthor().getInt("userId") == UserUtil.STAFF_USER_ID) {
                resourceId = R.drawable.star_multicolour;
                starLevel = -1; // -1用于标识是否为官方用户
            } else {
                resourceId = UserUtil.getStarIcon(commentBO.getAuthor().getInt("star"));
                // The raw star value is kept apart from the icon id so the dialog receives the
                // level itself, not the drawable.
                starLevel = commentBO.getAuthor().getInt("star");
            }

            if (resourceId == 0) { // 用户为默认用户
                holder.starImg.setVisibility(View.GONE);
            } else { // 根据不同用户等级，设置头像下方的小图标
                holder.starImg.setVisibility(View.VISIBLE);
                holder.starImg.setImageResource(resourceId);
            }

            // The listener is set on every bind, even when the icon is hidden, so a reused row
            // never keeps an earlier comment's level.
            holder.starImg.setOnClickListener(showStarInfoDialog(starLevel));

            String author = commentBO.getAuthor().getString("nickname");
            // Only a reply reads its target, so a plain comment may have none.
            String targetNickname = commentBO.getType() == 2 ? commentBO.getAVUser("targetUser").getString("nickname") : "";
            // Names longer than six characters keep their first six followed by "...". For
            // example, a nine-character name shows six characters plus the ellipsis, while a
            // six-character name is left as is.
            if (author.length() > 6) {
                author = author.substring(0, 6) + "...";
            }
            if (targetNickname.length() > 6) {
                targetNickname = targetNickname.substring(0, 6) + "...";
            }
            // Type 2 marks a reply: the reply label, the target's name and the target's star are
            // shown. Other types hide the label, name and star, since the row may come from a
            // reply.
            if (commentBO.getType() == 2) {
                holder.replyTxt.setVisibility(View.VISIBLE);
                holder.targetName.setText(targetNickname);
                // The target's name opens that user's profile, using the same rule as the author's
                // avatar and name.
                holder.targetName.setOnClickListener(toUserInfo(commentBO.getAVUser("targetUser")));
                holder.targetName.setVisibility(View.VISIBLE);

                int starIcon;
                int star;
                if (commentBO.getAVUser("targetUser").getInt("userId") == UserUtil.STAFF_USER_ID) {
                    starIcon = R.drawable.star_multicolour;
                    star = -1; // -1用于标识是否为官方用户
                } else {
                    starIcon = UserUtil.getStarIcon(commentBO.getAVUser("targetUser").getInt("star"));
                    star = commentBO.getAVUser("targetUser").getInt("star");
                }

                if (starIcon == 0) { // 用户为默认用户
                    holder.targetStarImg.setVisibility(View.GONE);
                } else { // 根据不同用户等级，设置头像下方的小图标
                    holder.targetStarImg.setVisibility(View.VISIBLE);
                    holder.targetStarImg.setImageResource(starIcon);
                }

                holder.targetStarImg.setOnClickListener(showStarInfoDialog(star));

            } else {
                holder.replyTxt.setVisibility(View.GONE);
                holder.targetName.setVisibility(View.GONE);
                holder.targetStarImg.setVisibility(View.GONE);
            }

            holder.contentTxt.setText(commentBO.getContent());
            holder.nicknameTxt.setText(author);

            Date createdAt = commentBO.getCreatedAt();
            String time;
            // A null creation time shows a fixed placeholder text instead of a formatted date.
            if (createdAt == null) {
                time = "刚刚";
            } else {
                // The date is first formatted with the pattern yyyy-MM-dd HH:mm and then passed as
                // text to TimeUtil.friendlyTime, which returns the string shown.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                time = TimeUtil.friendlyTime(formatter.format(commentBO.getCreatedAt()));
            }

            holder.createTimeTxt.setText(time);

            String avatarUrl = commentBO.getAuthor().getString("avatar");

            // The avatar goes through the ActivityUtil.corner transform, with the default avatar
            // shown while loading and when loading fails.
            Picasso.with(context).load(avatarUrl).transform(ActivityUtil.corner(context, 0, 100))
                    .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(holder.avatarImg);

            holder.avatarImg.setOnClickListener(toUserInfo(commentBO.getAuthor()));

            holder.nicknameTxt.setOnClickListener(toUserInfo(commentBO.getAuthor()));
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return convertView;
    }

    /**
     * Child views of one row, found once at inflate time and reused each time the row is recycled.
     */
    private static class ViewHolder {
        ImageView avatarImg;
        TextView nicknameTxt;
        TextView contentTxt;
        TextView createTimeTxt;
        TextView targetName;
        TextView replyTxt;
        ImageView starImg;
        ImageView targetStarImg;
    }

    /**
     * The level is captured when the row is bound; -1 marks the staff account, as set in getView.
     */
    private View.OnClickListener showStarInfoDialog(final int starLevel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StarInfoDialog(context, starLevel).show();
            }
        };
    }

    /**
     * Opens UserActivity. The "user" extra is added only when the clicked user is not equal to the
     * current user, so the current user's own profile is opened without one.
     */
    private View.OnClickListener toUserInfo(final AVUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (!user.equals(AVUser.getCurrentUser())) {
                    intent.putExtra("user", user);
                }
                context.startActivity(intent.setClass(context, UserActivity.class));
            }
        };
    }

}
