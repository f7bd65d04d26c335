/*
 * Lists up to ten pets that a given user has liked, newest like first, and opens PetActivity for a
 * tapped pet. The user's object id comes from the "objectId" extra. The query reads Like rows and
 * includes each pet together with its master, so the PetBO handed to PetActivity already carries
 * the master that page reads.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.LikedPetAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.bean.PetBO;

import java.util.ArrayList;
import java.util.List;

public class PetListActivity extends ActionbarBaseActivity {
    private static String TAG = PetListActivity.class.getSimpleName();
    private LikedPetAdapter mAdapter;
    private ProgressBar progressbarPb;
    private LinearLayout nodateLay;

    private List<PetBO> petBOList = new ArrayList<>();
    private String userId;

    @Override
    protected int initLayout() {
        return R.layout.activity_user_list;
    }

    @Override
    protected void initialize() {
        userId = getIntent().getStringExtra("objectId");

        mAdapter = new LikedPetAdapter(this, petBOList);

        nodateLay = (LinearLayout) findViewById(R.id.nodata_view);
        progressbarPb = (ProgressBar) findViewById(R.id.pb_progressbar);

        ListView listView = (ListView) findViewById(R.id.lv_popularity);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(openPetListener);

        qureyPet();
    }

    public void qureyPet() {
        AVQuery<AVObject> avQuery = AVQuery.getQuery("Like");
        // Falls back to cached results when the network request fails.
        avQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        avQuery.include("pet.master");
        avQuery.limit(10);
        // A pointer built from the id alone is enough to match the "user" field without fetching
        // the user.
        avQuery.whereEqualTo("user", AVObject.createWithoutData("_User", userId));
        avQuery.orderByDescending("createdAt");
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                progressbarPb.setVisibility(View.GONE);
                // The no-data view is hidden on both success and error, including when the list
                // comes back empty.
                nodateLay.setVisibility(View.GONE);
                if (e != null) {
                    Log.e(TAG, "qureyPet error\nUserId:" + userId, e);
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        // Each Like row contributes its pet to the list. Results are appended, not
                        // replaced, so calling qureyPet again would repeat entries.
                        petBOList.add(list.get(i).getAVObject("pet"));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private AdapterView.OnItemClickListener openPetListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The item is taken from the adapter by position and passed whole as the "pet" extra
            // that PetActivity expects.
            PetBO pet = (PetBO) adapterView.getAdapter().getItem(position);
            Intent intent = new Intent();
            intent.putExtra("pet", pet);
            intent.setClass(mContext, PetActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected String setTitle() {
        return "喜欢的宠物";
    }
}
