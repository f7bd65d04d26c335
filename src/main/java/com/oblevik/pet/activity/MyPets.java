/*
 * Lists the current user's pets from a background query and opens the add-pet screen only when a
 * network connection exists. initialize registers with EventBus, binds the adapter to petData and
 * starts queryPet. An UPDATE_PET event clears the list and runs the query again.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.MyPetAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.ActivityUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyPets extends ActionbarBaseActivity {
    private static String TAG = MyPets.class.getSimpleName();
    private ListView petLv;
    private MyPetAdapter mAdapter;
    /**
     * Shared with MyPetAdapter. queryPet appends to this list, so it is cleared before any
     * re-query.
     */
    private List<PetBO> petData = new ArrayList<PetBO>();
    private ProgressBar progressBar;
    private TextView nopetTxt;

    @Override
    protected int initLayout() {
        return R.layout.activity_my_pets;
    }

    @Override
    protected void initialize() {
        // Registering lets onEventMainThread receive UPDATE_PET events posted from other screens.
        EventBus.getDefault().register(this);
        Button nopetBtn = (Button)findViewById(R.id.btn_nopet);
        progressBar = (ProgressBar)findViewById(R.id.pb_progressbar);
        nopetTxt = (TextView)findViewById(R.id.tv_nopet);
        nopetBtn.setOnClickListener(addPetListener);
        mAdapter = new MyPetAdapter(mContext, petData);
        petLv = (ListView)findViewById(R.id.lv_pet_list);
        petLv.setAdapter(mAdapter);
        queryPet();
    }
    private View.OnClickListener addPetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 0 表示当前无网络连接
            if (ActivityUtil.getNetworkState(mContext) == 0) {
                Toast.makeText(mContext, "亲,你得先联网哦!", Toast.LENGTH_LONG).show();
            } else {
                startActivity(new Intent().setClass(mContext, AddPetActivity.class));
            }
        }
    };

    private void queryPet(){
        AVQuery<PetBO> query = appAction.queryPetList(currentUser);
        query.findInBackground(new FindCallback<PetBO>() {
            @Override
            public void done(List<PetBO> response, AVException e) {
                // The progress bar is hidden on every outcome, including errors.
                progressBar.setVisibility(View.GONE);
                if (e != null) {
                    Log.e(TAG, "queryPet error", e);
                    Toast.makeText(mContext, getString(R.string.str_failure), Toast.LENGTH_SHORT).show();
                } else if (response.size() == 0) {
                    nopetTxt.setVisibility(View.VISIBLE);
                } else {
                    nopetTxt.setVisibility(View.GONE);
                    petData.addAll(response);
                    mAdapter.notifyDataSetChanged();
                    // With exactly one pet the list divider is removed. With more pets the divider
                    // is kept.
                    if(response.size()==1){
                        petLv.setDivider(null);
                    }
                }
            }
        });
    }

    public void onEventMainThread(EventBase event) {
        // UPDATE_PET clears the list before the new query, so existing pets are not added twice.
        if (event.getId() == EventBase.UPDATE_PET) {
            petData.clear();
            mAdapter.notifyDataSetChanged();
            queryPet();
        }
    }
    @Override
    protected String setTitle() {
        return "我的宠物";
    }
}
