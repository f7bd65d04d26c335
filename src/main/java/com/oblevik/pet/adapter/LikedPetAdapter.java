/*
 * Lists pets, one row per PetBO, showing each pet's nickname and rounded avatar. getView inflates
 * a new row on every call and never uses convertView, so no view holder is kept and nothing
 * carries over from an earlier row. Errors while binding are logged and the row is still returned.
 */
package com.oblevik.pet.adapter;

import android.content.Context;
import android.util.Log;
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

public class LikedPetAdapter extends BaseAdapter {
    private static String TAG = LikedPetAdapter.class.getSimpleName();
    /**
     * Pets shown; must not be null, because getCount calls size on it.
     */
    private List<PetBO> petBOList = null;
    private Context context;

    public LikedPetAdapter(Context context, List<PetBO> likedPetList) {
        this.context = context;
        petBOList = likedPetList;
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
        // With a null parent, the layout's root layout attributes are not applied, and the list
        // view assigns its own parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.item_pet, null);
        PetBO petBO = petBOList.get(position);
        try {
            TextView petNameTxt = (TextView) view.findViewById(R.id.tv_pet_name);
            petNameTxt.setText(petBO.getNickname());
            ImageView petAvatarImg = (ImageView) view.findViewById(R.id.iv_avatar);

            // The default avatar shows while loading and when the avatar fails to load.
            Picasso.with(context).load(petBO.getAvatar()).transform(ActivityUtil.corner(context, 0, 100)).placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar).into(petAvatarImg);

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return view;
    }
}
