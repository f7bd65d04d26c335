/*
 * Adapts a list of medal AVObjects to item_medal rows. Each row loads the "icon" URL into its
 * image with Picasso, using a transparent placeholder while loading and on failure, and shows the
 * "name" text. The adapter keeps the list reference it was given, so the owner must call
 * notifyDataSetChanged after changing that list.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.oblevik.pet.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 勋章: one UserMedal row each, its picture ("icon", a URL) over its "name".
 */
public class MedalAdapter extends BaseAdapter {

    private Context mContext;
    private List<AVObject> medals;

    public MedalAdapter(Context context, List<AVObject> medals) {
        this.mContext = context;
        this.medals = medals;
    }

    @Override
    public int getCount() {
        // The list must not be null; getCount reads its size directly.
        return medals.size();
    }

    @Override
    public Object getItem(int position) {
        return medals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id does not follow its medal when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is offered. A recycled row keeps its old views,
            // and the lines below overwrite their contents.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_medal, parent, false);
        }
        AVObject medal = medals.get(position);
        ImageView iconImg = (ImageView) convertView.findViewById(R.id.iv_medal_icon);
        // Loading into a recycled ImageView replaces any earlier Picasso request on that view, so
        // a late icon from another row does not land here.
        Picasso.with(mContext)
                .load(medal.getString("icon"))
                .placeholder(R.drawable.placeholder_transparency)
                .error(R.drawable.placeholder_transparency)
                .into(iconImg);
        TextView nameTxt = (TextView) convertView.findViewById(R.id.tv_medal_name);
        nameTxt.setText(medal.getString("name"));
        return convertView;
    }
}
