/*
 * Lists the species named in the pet_species_arr string array, each with the icon at the same
 * index in species.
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

public class PetSpeciesAdapter extends BaseAdapter {

    private Context context;
    private String[] petSpeciesArr;
    /**
     * Icons pair with the string array by index, and getView reads species[position] for every
     * position below getCount, so the array may hold no more than these seven entries.
     */
    int[] species = {R.drawable.pet_dog, R.drawable.pet_cat, R.drawable.pet_hare,
        R.drawable.pet_birds, R.drawable.pet_shiri, R.drawable.pet_tortoise, R.drawable.pet_unknown};

    public PetSpeciesAdapter(Context context) {
        this.context = context;
        this.petSpeciesArr = context.getResources().getStringArray(R.array.pet_species_arr);
    }

    @Override
    public int getCount() {
        return petSpeciesArr.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the species name string at that position.
        return petSpeciesArr[position];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_pet_species, parent, false);

        TextView petSpeciesTxt = (TextView) convertView.findViewById(R.id.tv_pet_species);
        petSpeciesTxt.setText(petSpeciesArr[position]);

        ImageView petSpeciesImg = (ImageView) convertView.findViewById(R.id.iv_pet_species);
        petSpeciesImg.setImageResource(species[position]);

        return convertView;
    }
}
