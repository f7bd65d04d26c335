/*
 * Edit screen for the pet passed in the "pet" extra, built on views and fields inherited from
 * PetActivityBase. initEvent fills the form from petBO and seeds gender and petSpecies, then wires
 * the save menu and the delete button. Saving checks the nickname and copies the form back into
 * petBO. On success it saves to the cloud, posts the event and closes. Deleting removes the pet's
 * cloud object and closes without posting an event.
 */
package com.oblevik.pet.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.base.PetActivityBase;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.DateTimePickDialogUtil;
import com.oblevik.pet.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 修改宠物
 * Edits the pet passed as the "pet" extra. A successful save posts an EventBase.UPDATE_PET event
 * that carries the pet.
 */
public class ModificationPetInfoActivity extends PetActivityBase {
    private static String TAG = ModificationPetInfoActivity.class.getSimpleName();
    private PetBO petBO;
    private Button delBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first. petNameEdit and petBO must be set before initEvent, which
        // reads both.
        super.onCreate(savedInstanceState);
        petNameEdit = (EditText) findViewById(R.id.et_nickname);
        delBtn = (Button) findViewById(R.id.btn_del);
        petBO = getIntent().getParcelableExtra("pet");
        initEvent();
    }

    private void initEvent() {
        barRightMenu.setOnClickListener(modificationListener);
        // Seeding the shared gender and species fields from the pet means a save without touching
        // those choices keeps the stored values.
        gender = petBO.getGender();
        petSpecies = petBO.getSpecies();
        petNameEdit.setText(String.valueOf(petBO.getNickname()));
        petFeatureEdit.setText(String.valueOf(petBO.getFeature()));
        delBtn.setOnClickListener(delPet);
        // The avatar view is hidden here, so this screen never changes the pet's picture.
        petAvatarImg.setVisibility(View.GONE);

        // 1: 公, 2: 母
        if (petBO.getGender() == 1) {
            // The tag is set next to the image.
            petGenderImg.setImageResource(R.drawable.icon_sex_man);
            petGenderImg.setTag(getString(R.string.tag_man));
        } else if (petBO.getGender() == 2) {
            petGenderImg.setImageResource(R.drawable.icon_sex_women);
            petGenderImg.setTag(getString(R.string.tag_women));
        }

        // With no birthday the text stays empty and shows only the hint, so modification leaves
        // the stored birthday alone.
        if (petBO.getBirthday() != null) {
            DateTimePickDialogUtil.showAge(petBO.getBirthday(), petAge, this);
            // The text is written in the Chinese date format that modification later parses with
            // TimeUtil.YMD_CN.
            birthdayTxt.setText(TimeUtil.convertTimeToCnTime(petBO.getBirthday()));
        } else {
            birthdayTxt.setHint("未设置");
        }

        String[] species =  mContext.getResources().getStringArray(R.array.pet_species_arr);
        // The stored species number is used directly as an index into pet_species_arr.
        petSpeciesTxt.setText(species[petBO.getSpecies()]);
    }

    private View.OnClickListener modificationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            modification();
        }
    };

    /**
     * Deletes at once with no confirmation; a failure is only logged and the screen stays open.
     */
    private View.OnClickListener delPet = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            petBO.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "delete error", e);
                    } else {
                        Toast.makeText(mContext, "已删除", Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                }
            });
        }
    };

    /**
     * 修改宠物信息
     */
    private void modification() {
        if (petBO == null) {
            Toast.makeText(mContext, "数据还没加载好，请稍后再试",
                    Toast.LENGTH_LONG).show();
        } else if (petNameEdit.getText() == null
                || petNameEdit.getText().toString().equals("")) {
            Toast.makeText(mContext, mContext.getString(R.string.str_nickname_cantnot_empty),
                    Toast.LENGTH_LONG).show();
        } else {
            // An empty birthday text leaves the stored birthday unchanged. Text that does not
            // parse with TimeUtil.YMD_CN is only printed, and the save still goes ahead.
            if (!birthdayTxt.getText().toString().equals("")) {
                try {
                    String dateStr = birthdayTxt.getText().toString();

                    SimpleDateFormat format = new SimpleDateFormat(TimeUtil.YMD_CN);
                    Date birth = format.parse(dateStr);
                    petBO.setBirthday(birth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Prefixing "" turns the field text into a new string.
            petBO.setNickname("" + petNameEdit.getText().toString());
            petBO.setFeature("" + petFeatureEdit.getText().toString());
            // gender and petSpecies hold the seeded values or whatever the inherited pickers set
            // since.
            petBO.setGender(gender);
            petBO.setSpecies(petSpecies);
            petBO.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        // On failure nothing is posted and the screen stays open.
                        Log.e(TAG, "petinfo modification error", e);
                    } else {
                        // FeedActivity reloads only on DELETE_FEED and UPDATE_TREND, so it does not react to
                        // 104.
                        EventBase eventBase = new EventBase(EventBase.UPDATE_PET);
                        // Subscribers receive the same petBO with the edited values; the screen
                        // closes only after posting.
                        eventBase.setAVBean(petBO);
                        EventBus.getDefault().post(eventBase);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected String setTitle() {
        return "宠物详细";
    }
}
