/*
 * Adapts notification AVObjects to item_notification rows. A ViewHolder stored in each row's tag
 * lets recycled rows skip the three findViewById calls. The title depends on "type": 0 shows the
 * system title and every other value the personal one. The body is "content", and the time is
 * createdAt shown as a friendly time, or left empty when createdAt is null.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.oblevik.pet.R;
import com.oblevik.pet.utils.TimeUtil;

import java.util.List;

/**
 * 通知: one APPNotification row each (type 0 system, to everyone; type 1 to this user), with its
 * content and time.
 */
public class NotificationAdapter extends BaseAdapter {

    /**
     * The "type" value that marks a system notification. It is compared with each row's "type"
     * field.
     */
    private static final int SYS_NOTIFICATION = 0;

    private Context mContext;
    private List<AVObject> data;

    public NotificationAdapter(Context context, List<AVObject> data) {
        this.mContext = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row gets its holder here. Recycled rows get the same holder back through getTag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notification, parent, false);
            holder = new ViewHolder();
            holder.titleTxt = (TextView) convertView.findViewById(R.id.tv_notification_title);
            holder.contentTxt = (TextView) convertView.findViewById(R.id.tv_notification_content);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.tv_notification_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AVObject notification = data.get(position);
        // For example, type 0 shows "系统通知", while type 1 or any other number shows "我的通知".
        if (notification.getInt("type") == SYS_NOTIFICATION) {
            holder.titleTxt.setText("系统通知");
        } else {
            holder.titleTxt.setText("我的通知");
        }
        holder.contentTxt.setText(notification.getString("content"));
        // createdAt is null for an object that has not been saved yet. Both branches set the text,
        // so a recycled row never keeps the previous row's time.
        if (notification.getCreatedAt() == null) {
            holder.timeTxt.setText("");
        } else {
            holder.timeTxt.setText(TimeUtil.convertTimeToFriendlyTime(notification.getCreatedAt()));
        }
        return convertView;
    }

    /**
     * A static nested class, so each holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        TextView titleTxt;
        TextView contentTxt;
        TextView timeTxt;
    }
}
