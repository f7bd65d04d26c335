/*
 * Shared pet profile form built on ActionbarBaseActivity. initialize finds the form views, then
 * attaches listeners and builds a non-cancelable progress dialog for subclasses. Taps open an
 * image picker for the avatar, a date picker for the birthday and age fields, a gender toggle and
 * a species dialog. Gender and species are kept in the gender and petSpecies fields. The species
 * arrives as an EventBase through EventBus, so the activity registers in initView and the base
 * unregisters on destroy.
 */
package com.oblevik.pet.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.oblevik.pet.R;
import com.oblevik.pet.ui.dialog.ChoosePetTypeDialog;
import com.oblevik.pet.utils.DateTimePickDialogUtil;

import de.greenrobot.event.EventBus;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class PetActivityBase extends ActionbarBaseActivity {

	protected long time;// 时间戳
	/**
	 * 1 goes with the man icon and tag, 2 with the women icon and tag; switchGender keeps this
	 * field and the icon's tag in step.
	 */
	protected int gender = 1;// 宠物性别

	protected ImageView petAvatarImg;
	protected EditText petNameEdit;
	protected EditText petFeatureEdit;
	protected TextView birthdayTxt;
	protected ImageView petGenderImg;
	protected LinearLayout chooseTypeLay;
	protected TextView petSpeciesTxt;
	/**
	 * Set from EventBase.getId of a species pick; it stays 0 until a pick arrives.
	 */
	protected int petSpecies;
	protected SweetAlertDialog pDialog;
	protected TextView petAge;

	@Override
	protected int initLayout() {
		return R.layout.activity_petinfo;
	}

	@Override
	protected void initialize() {
		// initView must run first because initEvent attaches listeners to the views it finds.
		initView();
		initEvent();
	}

	@Override
	protected String setTitle() {
		return null;
	}

	private void initView() {
		EventBus.getDefault().register(this);
		// barRightMenu is already set because ActionbarBaseActivity fills it before calling
		// initialize.
		barRightMenu.setImageResource(R.drawable.icon_bar_commit);
		petAvatarImg = (ImageView) findViewById(R.id.iv_avatar);
		petNameEdit = (EditText) findViewById(R.id.et_nickname);
		petFeatureEdit = (EditText) findViewById(R.id.et_pet_feature);
		birthdayTxt = (TextView) findViewById(R.id.tv_birthday);
		petGenderImg = (ImageView) findViewById(R.id.iv_gender);
		chooseTypeLay = (LinearLayout) findViewById(R.id.lay_choose_type);
		petSpeciesTxt = (TextView) findViewById(R.id.tv_pet_species);
		petAge = (TextView) findViewById(R.id.tv_age);
	}

	private void initEvent() {
		petAvatarImg.setOnClickListener(addAvatarListener);
		birthdayTxt.setOnClickListener(showDatePickerDialog);
		petGenderImg.setOnClickListener(switchGender);
		petAvatarImg.setImageResource(R.drawable.default_avatar_white);
		// Created here but not shown; subclasses reach it through the protected field.
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pDialog.setTitleText("Loading");
		pDialog.setCancelable(false);
		chooseTypeLay.setOnClickListener(chooseType);
	}

	private View.OnClickListener addAvatarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
			intent.putExtra("show_camera", true);
			intent.putExtra("max_select_count", 9);
			intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
			// Request code 1; a single pick, so the count of 9 has no effect. The result handler must
			// use the same code.
			startActivityForResult(intent, 1);
		}
	};

	// 选择年月日
	private View.OnClickListener showDatePickerDialog = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			new DateTimePickDialogUtil(PetActivityBase.this).showDatePicker(birthdayTxt, petAge);
		}
	};

	// 选择性别
	private View.OnClickListener switchGender = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag, not the gender field, drives the toggle, so the layout must give
			// petGenderImg one of the two tag strings at the start; a tag matching neither leaves
			// everything unchanged.
			if (petGenderImg.getTag().equals(getString(R.string.tag_man))) {
				petGenderImg.setTag(getString(R.string.tag_women));
				petGenderImg.setImageResource(R.drawable.icon_sex_women);
				gender = 2;
			} else if (petGenderImg.getTag().equals(getString(R.string.tag_women))) {
				petGenderImg.setTag(getString(R.string.tag_man));
				petGenderImg.setImageResource(R.drawable.icon_sex_man);
				gender = 1;
			}
		}
	};

	private View.OnClickListener chooseType = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog dialog = new ChoosePetTypeDialog(mContext);
			// Not cancelable, so it closes only through its own controls.
			dialog.setCancelable(false);
			dialog.show();
		}
	};

	// 选择宠物类型
	public void onEventMainThread(EventBase eventBase) {
		// Any event carrying a string is taken as a species pick; events without one leave
		// petSpecies untouched.
		if(eventBase.getStr()!=null){
			petSpecies = eventBase.getId();
			petSpeciesTxt.setText(eventBase.getStr());
		}
	}

}
