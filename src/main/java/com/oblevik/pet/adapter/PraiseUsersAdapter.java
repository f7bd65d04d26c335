/*
 * Adapts Praise rows to item_praise_user cells. Each cell shows the avatar of the row's "user",
 * rounded through ActivityUtil.corner and loaded with Picasso. A row without a user, or a user
 * without "avatar", gives a null path, and the default avatar drawable shows instead.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.utils.ActivityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 点赞用户: the round avatar of each Praise row's "user", for DetailActivity's grid. getItem is the
 * Praise row.
 */
public class PraiseUsersAdapter extends BaseAdapter {

    private Context mContext;
    private List<AVObject> praiseList;

    public PraiseUsersAdapter(Context context, List<AVObject> praiseList) {
        this.mContext = context;
        this.praiseList = praiseList;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled cell is offered. The image is then reset below for the
        // current row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_praise_user, parent, false);
        }
        ImageView avatarImg = (ImageView) convertView.findViewById(R.id.iv_praise_avatar);
        // The user can be missing from a Praise row. The null check keeps getString from being
        // called on null.
        AVUser user = praiseList.get(position).getAVUser("user");
        String avatar = user == null ? null : user.getString("avatar");
        Picasso.with(mContext)
                .load(avatar)
                .transform(ActivityUtil.corner(mContext, 0, 100))
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(avatarImg);
        return convertView;
    }
}
