/*
 * Lists a user's pets and, on the signed-in user's own page, offers an add-pet button limited to
 * six pets. The user comes from the activity's "user" extra, or is the current user when that
 * extra is absent. initEvent makes that choice and creates the adapter and its backing list, so it
 * must run before queryPet, which fills that list in the background. An UPDATE_PET event from
 * EventBus empties the list and runs the query again. The fragment registers with EventBus in
 * onCreateView and unregisters in onDestroy.
 */
package com.oblevik.pet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.AddPetActivity;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.adapter.PetAdapter;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.base.FragmentBase;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.ActivityUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 宠物信息页面
 */

public class SonPetPage extends FragmentBase {
    private static String TAG = SonPetPage.class.getSimpleName();
    /**
     * User whose pets are listed. A null intent extra is replaced by the current user in
     * initEvent.
     */
    private AVUser userBO;
    /**
     * 可添加宠物最大数
     */
    private static final int petMaximum = 6;
    private Button addPetBtn;
    private ListView petLv;
    private ProgressBar progressBar;
    /**
     * Backing list shared with mAdapter. Every change to it is followed by notifyDataSetChanged.
     */
    private List<PetBO> petBOData;
    private TextView nopetTxt;
    private PetAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pet_area, container,
                false);
        // 用户为空则是自己,否则是访问其他用户
        userBO = getActivity().getIntent().getParcelableExtra("user");
        // 初始化控件
        initView(view);
        // 初始化事件
        initEvent(view);
        // queryPet depends on userBO and the adapter prepared by initEvent just above.
        queryPet();
        EventBus.getDefault().register(this);
        return view;
    }

    private void initView(View view) {
        petLv = (ListView) view.findViewById(R.id.lv_pet_list);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progressbar);
        addPetBtn = (Button) view.findViewById(R.id.btn_addpet);
        nopetTxt = (TextView) view.findViewById(R.id.tv_nopet);
    }

    private void initEvent(View view) {
        // Only the signed-in user's own page makes the add button visible and gives it a listener.
        // For another user the button is left untouched.
        if (userBO == null) {
            // 当前用户
            userBO = AVUser.getCurrentUser(AVUser.class);
            addPetBtn.setOnClickListener(new ToAddPet());
            addPetBtn.setVisibility(View.VISIBLE);
        }
        // When the adapter has no rows, the list shows the nodata view in its place.
        petLv.setEmptyView(view.findViewById(R.id.nodata_view));
        petLv.setOnItemClickListener(new ToPetInfo());
        petLv.setFocusable(false);
        petBOData = new ArrayList<PetBO>();
        mAdapter = new PetAdapter(getActivity(), petBOData);
        petLv.setAdapter(mAdapter);
    }


    /**
     * 跳转到添加宠物activity
     */
    private class ToAddPet implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A network state of 0 ends the click with a toast, before any server call.
            if (ActivityUtil.getNetworkState(getActivity()) == 0) {
                Toast.makeText(getActivity(), "网络故障，请稍后再试",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The limit is checked against queryPetCount's server count, not the rows shown here.
            // The add screen opens only below petMaximum; for example, 5 pets opens it while 6
            // shows the limit toast.
            appAction.queryPetCount().countInBackground(new CountCallback() {
                @Override
                public void done(int count, AVException e) {
                    if (e != null) {
                        Log.e(TAG, "quryPetCount error", e);
                        Toast.makeText(getActivity(), "网络故障，请稍后再试",
                                Toast.LENGTH_LONG).show();
                    } else if (count >= petMaximum) {
                        Toast.makeText(getActivity(), "您的宠物数量已经达到上限",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent();
                        startActivity(intent.setClass(getActivity(),
                                AddPetActivity.class));
                    }
                }
            });
        }
    }

    // 跳转到宠物详情页
    private class ToPetInfo implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            // 要跳往宠物信息详情
            // 取出点击的宠物信息,并转到宠物信息
            PetBO petBO = (PetBO) adapterView.getAdapter().getItem(position);
            // The tapped pet is read from the adapter by position and passed whole to PetActivity
            // as the "pet" extra.
            Intent intent = new Intent();
            intent.setClass(getActivity(), PetActivity.class);
            intent.putExtra("pet", petBO);
            startActivity(intent);
        }
    }

    /**
     * 查询宠物信息
     */
    private void queryPet() {
        AVQuery<PetBO> query =  appAction.queryPetList(userBO);
        query.findInBackground(new FindCallback<PetBO>() {
            @Override
            public void done(List<PetBO> response, AVException avException) {
                // The progress bar is hidden on every outcome, errors included.
                progressBar.setVisibility(View.GONE);
                if (avException != null) {
                    Log.e(TAG, "queryPet error", avException);
                    Toast.makeText(getActivity(),
                            getString(R.string.str_failure), Toast.LENGTH_SHORT)
                            .show();
                } else if (response.size() == 0) {
                    // An empty result only shows the no-pet text; petBOData is left as it was.
                    nopetTxt.setVisibility(View.VISIBLE);
                } else {
                    nopetTxt.setVisibility(View.GONE);
                    // Results are appended, so any repeat query must clear petBOData first, as
                    // onEventMainThread does.
                    petBOData.addAll(response);
                    mAdapter.notifyDataSetChanged();
                    // With exactly one pet, the list is drawn without dividers.
                    if (response.size() == 1) {
                        petLv.setDivider(null);
                    }
                    // Runs after the adapter has been told about the new rows.
                    ActivityUtil.setListViewHeight(petLv);
                }
            }
        });
    }

    /**
     * EventBus delivers each posted EventBase here on the main thread because of the method's
     * name. Any id other than UPDATE_PET is ignored.
     */
    public void onEventMainThread(EventBase event) {
        // On UPDATE_PET the list is emptied before querying again. Without the clear, the new
        // results would be appended after the old rows.
        if (event.getId() == EventBase.UPDATE_PET) {
            petBOData.clear();
            mAdapter.notifyDataSetChanged();
            queryPet();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreateView, so events stop reaching this fragment once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
