/*
 * Shows pets in item_pet rows with a name, a gender icon and a round avatar, and sets no click
 * listeners. Each getView call inflates a new row and fills it from the PetBO at that position.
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
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.ActivityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PetAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference; the adapter reads it but never changes it.
     */
    private List<PetBO> petBOList = null;

    public PetAdapter(Context context, List<PetBO> petBOList) {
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

        convertView = LayoutInflater.from(context).inflate(R.layout.item_pet, parent, false);

        // getItem returns Object, so the value is cast back to the PetBO the list holds.
        PetBO petBO = (PetBO) getItem(position);

        TextView petNameTxt = (TextView) convertView.findViewById(R.id.tv_pet_name);
        petNameTxt.setText(petBO.getNickname());

        ImageView genderImg = (ImageView) convertView.findViewById(R.id.iv_gender);
        // Gender 1 and gender 2 each pick their own icon. Any other value leaves the icon empty:
        // item_pet declares no image for iv_gender, and the view is never a recycled one.
        int gender = petBO.getGender();
        if(gender == 1) {
            genderImg.setImageResource(R.drawable.icon_pet_gerden1);
        }else if(gender == 2) {
            genderImg.setImageResource(R.drawable.icon_pet_gerden2);
        }

        ImageView petAvatarImg = (ImageView) convertView.findViewById(R.id.iv_avatar);
        // Placeholder and error both show default_avatar, so a missing or failed URL still leaves
        // an image.
        Picasso.with(context)
                .load(petBO.getAvatar())
                .transform(ActivityUtil.corner(context, 0, 100))
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(petAvatarImg);

        return convertView;
    }
}
