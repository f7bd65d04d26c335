/*
 * Collects a new pet's avatar, nickname, species, gender, feature text and birthday, and saves
 * them as a PetBO owned by the current user. Tapping the bar's right menu runs validation, then a
 * chain of three asynchronous steps: a cloud function returns an upload token for a generated key,
 * the avatar file is uploaded under that key, and only after the upload succeeds is the pet saved
 * with the resulting URL. The avatar comes from an album pick (request 1), which is sent on to a
 * crop screen (request 2); the cropped bitmap is then written to a file. The back key and the back
 * button share one confirm-before-discard check.
 */
package com.oblevik.pet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.base.PetActivityBase;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.KeyUtil;
import com.oblevik.pet.utils.TimeUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AddPetActivity extends PetActivityBase {
	private static String TAG = AddPetActivity.class.getSimpleName();
	/**
	 * Set only after a crop result is saved. Null means no avatar has been chosen, which blocks
	 * addPet and does not count as unsaved input in confirmFinish.
	 */
	private File avatarFile;
	//宠物对象
	private PetBO petBO;

	//是否来自petsDialog
	private boolean isFromPetsDialog = false;
	
	@Override
	protected void initialize() {
		super.initialize();
		barRightMenu.setOnClickListener(addPetListener);
		// Decides which event is posted after a successful save: the saved pet itself when the
		// screen was opened from the pets dialog, otherwise the generic UPDATE_PET id.
		isFromPetsDialog = getIntent().getBooleanExtra("isFromPetsDialog", false);
		barBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmFinish();
			}
		});
	}

	private View.OnClickListener addPetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			addPet();
		}
	};

	/**
	 * Checks run in the order avatar, nickname, birthday, so only the first failing one is
	 * reported; a negative time from the base class counts as an invalid birthday. The progress
	 * dialog shown here is dismissed on each failure branch of the chain and on success.
	 */
	private void addPet() {
		String petName = petNameEdit.getText().toString().trim();
		String petFeature = petFeatureEdit.getText().toString();
		if(avatarFile == null) {
			Toast.makeText(mContext, "请设置头像", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(petName)) {
			ActivityUtil.toastShow(this,
					getString(R.string.str_nickname_cantnot_empty));
		} else if (time < 0){
			Toast.makeText(mContext, "出生日期设置有误，请确认", Toast.LENGTH_LONG).show();
		} else {
			pDialog.show();
			petBO = new PetBO();
			// The key joins the numeric userId with a dash-free random UUID. For example, user 42
			// gets "42-pet-avatar-" followed by 32 hex characters, so each upload gets its own
			// object name.
			String uuid = UUID.randomUUID().toString().replace("-", "");
			final String key = currentUser.getInt("userId") + "-pet-avatar-" +uuid;
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("bucket", KeyUtil.qiniuBucket());
			map.put("key", key);
			// The token is issued for this bucket and key, so the same key must be passed to the
			// upload call below.
			AVCloud.callFunctionInBackground("getQiniuUploadToken", map, new FunctionCallback<Object>() {

				@Override
				public void done(Object token, AVException e) {
					if(e != null){
						Log.e(TAG, "get upload token error", e);
						ActivityUtil.toastShow(mContext,
								getString(R.string.str_sync_avatar_defeated));
						pDialog.dismiss();
					}else{				
						UploadManager uploadManager = application.getUploadManager();
						// The trailing null means no extra upload options. The handler's key
						// parameter shadows the outer key and holds the stored key.
						uploadManager.put(avatarFile.getPath(), key, String.valueOf(token), new UpCompletionHandler() {
							
							@Override
							public void complete(String key, ResponseInfo info, JSONObject response) {
								if(info.isOK()){
									String url = KeyUtil.qiniuBaseUrl() + key;
									// If the text does not parse with the YMD_CN pattern, the
									// error is only printed and the pet is still saved without a
									// birthday.
									if(birthdayTxt.getText() != null){
										try {
											String birthdayStr = birthdayTxt.getText().toString();
											Date birthDay = new SimpleDateFormat(TimeUtil.YMD_CN).parse(birthdayStr);
											petBO.setBirthday(birthDay);
										} catch (ParseException e1) {
											e1.printStackTrace();
										}
									}
									petBO.setAvatar(url);
									petBO.setMaster(currentUser);
									petBO.setNickname(petName);
									petBO.setSpecies(petSpecies);
									petBO.setGender(gender);
									petBO.setFeature(petFeature);
									
									petBO.saveInBackground(new SaveCallback() {
										
										@Override
										public void done(AVException e) {
											if(e != null){
												Toast.makeText(mContext, "添加失败，请稍后再试", Toast.LENGTH_LONG).show();
												Log.e(TAG, "add pet error", e);
												pDialog.dismiss();
												return;
											}
											EventBase eventBase = new EventBase();
											// Pets-dialog callers receive the new bean itself;
											// other listeners only get an update id.
											if(isFromPetsDialog){
												eventBase.setAVBean(petBO);
											}else{
												eventBase.setId(EventBase.UPDATE_PET);
											}
											EventBus.getDefault().post(eventBase);
											ActivityUtil.toastShow(AddPetActivity.this, getString(R.string.str_add_succeed));
											pDialog.dismiss();
											// The screen finishes only inside the save callback,
											// so a failed save keeps the form and its input for
											// another try.
											AddPetActivity.this.finish();
										}
									});
									
								} else {
									// A failed upload skips the save entirely and logs the status
									// code and error.
									Log.e(TAG, "7 上传失败 code:" + info.statusCode + " | " + info.error);
									
									ActivityUtil.toastShow(mContext,
											getString(R.string.str_sync_avatar_defeated));
									pDialog.dismiss();
								}
							}
						}, null);
					}
				}
			});
		}
	}

	/**
	 * Results other than RESULT_OK are ignored entirely, including the call to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			//调用相册
			case 1:
				// Only an existing, non-empty image file is handed to the crop screen, and the
				// crop comes back as request 2.
				File file = new File(ActivityUtil.getImageUrl(data));
				if (file.exists() && file.length() > 0) {
					Uri uri = Uri.fromFile(file);
					ActivityUtil.startCrop(this, 2, uri);
				} 
				
				break;
			// 处理剪切结果
			case 2:
				if(data != null){
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						Bitmap photo = bundle.getParcelable("data");
						String fileName = "pet_avatar_" + System.currentTimeMillis() +".png";
						// The cropped bitmap arrives under the "data" extra and is written to a
						// PNG named with a timestamp, which becomes avatarFile.
						avatarFile = ActivityUtil.saveFileToSdCard(mContext, photo, fileName);
						
						// 图片转成圆角
						Picasso.with(mContext)
								.load(avatarFile)
								.transform(ActivityUtil.corner(mContext, 1, 100))
								.placeholder(R.drawable.default_avatar_white)
								.error(R.drawable.default_avatar_white)
								.into(petAvatarImg);
					} else {
						// A crop result without extras returns early, so super.onActivityResult is
						// not reached in that case.
						return;
					}
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Any of an avatar, nickname text or feature text counts as input. With none, the screen
	 * closes at once; otherwise a non-cancelable warning dialog must be confirmed first. Only the
	 * confirm button gets a listener here.
	 */
	private void confirmFinish(){
		boolean hasInput = false;
		if(avatarFile != null){
			hasInput = true;
		}
		
		if(!TextUtils.isEmpty(petNameEdit.getText().toString())){
			hasInput = true;
		}
		
		if(!TextUtils.isEmpty(petFeatureEdit.getText().toString())){
			hasInput = true;
		}
		
		if(!hasInput){
			finish();
		}else{
			SweetAlertDialog confirmDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
			confirmDialog.setTitleText("提示");
			confirmDialog.setConfirmText(mContext.getString(R.string.str_confirm));
			confirmDialog.setContentText("确定退出编辑吗?");
			confirmDialog.setCancelText("取消");
			confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
					finish();
				}
			});
			confirmDialog.setCancelable(false);
			confirmDialog.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled, so holding the key does not stack dialogs; the
		// event is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			confirmFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String setTitle() {
		return getString(R.string.title_add_pet);
	}

}
