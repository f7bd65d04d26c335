/*
 * Shows the pet species from PetSpeciesAdapter in a dialog. Tapping a row posts an EventBase on
 * the default EventBus and closes the dialog; the event carries the row position and that row's
 * adapter item, cast to String. The cancel text only closes the dialog. The choice reaches callers
 * only through EventBus, so a receiver must be registered before a row is tapped.
 */
package com.oblevik.pet.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.adapter.PetSpeciesAdapter;
import com.oblevik.pet.base.EventBase;

import de.greenrobot.event.EventBus;

/**
 * 选择宠物类型: a pick posts an EventBase whose id is the species index and str its name.
 */
public class ChoosePetTypeDialog extends Dialog {

    public ChoosePetTypeDialog(Context context) {
        super(context, R.style.generalDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_pet_type);
        // initView has to run after setContentView, because the views it looks up exist only once
        // this layout is set.
        initView();
    }

    private void initView() {
        ListView speciesLv = (ListView) findViewById(R.id.lv_pet_species);
        speciesLv.setAdapter(new PetSpeciesAdapter(mContext));
        speciesLv.setOnItemClickListener(chooseType);
        TextView cancelTxt = (TextView) findViewById(R.id.btn_cancel);
        cancelTxt.setOnClickListener(cancel);
    }

    private AdapterView.OnItemClickListener chooseType = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventBase eventBase = new EventBase(position);
            // The cast requires the adapter's items to be Strings; any other item type throws
            // ClassCastException here.
            eventBase.setStr((String) parent.getAdapter().getItem(position));
            EventBus.getDefault().post(eventBase);
            dismiss();
        }
    };

    private View.OnClickListener cancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * Context given to the constructor; used only to build the species adapter.
     */
    private Context mContext;
}
