/*
 * Lists a user's pets in item_my_pet rows, each with the pet's name, a rounded avatar and an icon
 * for adding a feed. Each click listener captures the row's PetBO and starts an activity with it
 * as the "pet" extra. Tapping the name or the avatar opens PetActivity, and tapping the add icon
 * opens AddFeedActivity.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.ActivityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyPetAdapter extends BaseAdapter{

    private Context context;
    /**
     * Held by reference; getCount and getView read it directly.
     */
    private List<PetBO> petBOList = null;

    public MyPetAdapter(Context context, List<PetBO> petBOList) {
        this.context = context;
        this.petBOList = petBOList;
    }

    @Override
    public int getCount() {
        return petBOList.size();
    }

    @Override
    public Object getItem(int position) {
        return petBOList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused, so nothing carries
        // over from a previous pet.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_my_pet, parent, false);

        PetBO petBO = (PetBO) getItem(position);

        TextView petNameTxt = (TextView) convertView.findViewById(R.id.tv_nickname);
        petNameTxt.setText(petBO.getNickname());

        ImageView addFeedImg = (ImageView) convertView.findViewById(R.id.iv_add_feed);

        addFeedImg.setOnClickListener(toAddFeedActivity(petBO));

        ImageView petAvatarImg = (ImageView) convertView.findViewById(R.id.iv_avatar);
        // Placeholder and error both show default_avatar, so a missing or failed avatar URL still
        // leaves an image.
        Picasso.with(context)
                .load(petBO.getAvatar())
                .transform(ActivityUtil.corner2(context, 3, 100))
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(petAvatarImg);

        // Name and avatar lead to the same screen, each through its own listener instance.
        petNameTxt.setOnClickListener(toPetActivity(petBO));

        petAvatarImg.setOnClickListener(toPetActivity(petBO));

        return convertView;
    }


    /**
     * Captures the pet so the tap sends the pet this row was built for.
     */
    private View.OnClickListener toAddFeedActivity(final PetBO pet) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, AddFeedActivity.class)
                    .putExtra("pet", pet));
            }
        };
    }

    private View.OnClickListener toPetActivity(final PetBO pet) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, PetActivity.class)
                    .putExtra("pet", pet));
            }
        };
    }

}
