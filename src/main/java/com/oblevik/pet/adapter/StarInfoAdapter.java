/*
 * Lists the star levels from UserUtil.starLevel, one item_star_info row each. A row shows the icon
 * and level name that UserUtil gives for that entry, plus a line stating the entry as a number of
 * feeds to post. The adapter holds no data of its own, so its count and items follow the static
 * array.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.utils.UserUtil;

/**
 * 等级说明: one row per star level, with its icon and the number of feeds that reach it.
 */
public class StarInfoAdapter extends BaseAdapter {

    private Context mContext;

    public StarInfoAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // One row per entry of the static array. A change to starLevel changes the row count.
        return UserUtil.starLevel.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry boxed as an Integer.
        return UserUtil.starLevel[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_star_info, parent, false);
        }
        // Each entry is a feed count. For example, an entry of 10 shows the icon and level from
        // getStarIcon(10) and getStarLevel(10) above the line "发表10条动态".
        int star = UserUtil.starLevel[position];
        ImageView starImg = (ImageView) convertView.findViewById(R.id.iv_star_icon);
        starImg.setImageResource(UserUtil.getStarIcon(star));
        TextView levelTxt = (TextView) convertView.findViewById(R.id.tv_star_level_name);
        levelTxt.setText("level:" + UserUtil.getStarLevel(star));
        TextView needTxt = (TextView) convertView.findViewById(R.id.tv_star_need);
        needTxt.setText("发表" + star + "条动态");
        return convertView;
    }
}
