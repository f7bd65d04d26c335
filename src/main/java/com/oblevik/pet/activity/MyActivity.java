/*
 * Shows the current user's profile page and lets them replace their avatar. The avatar change runs
 * as a chain: a confirm dialog opens an image picker (request 1), and the picked file is sent to a
 * crop screen (request 2). The cropped bitmap is written to a local PNG, uploaded as an AVFile,
 * and its URL is saved on currentUser. Once the user save succeeds, the new image is loaded into
 * avatarImg and the RongIM user cache is refreshed. The action-bar icon opens the account editor,
 * the chat icon opens the conversation list, and an UPDATE_USER event redraws the name and gender.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.utils.ActivityUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.IOException;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class MyActivity extends UserActivity {

    private static String TAG = MyActivity.class.getSimpleName();
    /**
     * Confirm dialog for changing the avatar. It is kept in a field so addPhotoListener can
     * dismiss it.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView rightIcon = (ImageView)actionbarView.findViewById(R.id.bar_right_icon);
        rightIcon.setImageResource(R.drawable.p_modification2);
        // Shares clickListener with the chat icon, and the listener picks the target screen by
        // view id.
        rightIcon.setOnClickListener(clickListener);
        initEvent();
    }

    private void initEvent(){
        setGender(currentUser);
        ImageView chatImg = (ImageView)findViewById(R.id.iv_chat);
        chatImg.setOnClickListener(clickListener);
        // The avatar URL is loaded with a rounded transform. The default avatar shows while
        // loading and also when the load fails.
        Picasso.with(mContext)
                .load(currentUser.getString("avatar"))
                .transform(ActivityUtil.corner(mContext, 1, 100))
                .placeholder(R.drawable.default_avatar) //显示默认图
                .error(R.drawable.default_avatar) //加载失败时显示默认图
                .into(avatarImg);
        userNameTxt.setText(currentUser.getString("nickname"));
        avatarImg.setOnClickListener(setAvatar);
    }

    private View.OnClickListener setAvatar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sweetAlertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText("修改头像")
                    .setContentText("您确定要修改头像吗")
                    .setConfirmText("确定")
                    .setCancelText("取消").showCancelButton(true).setConfirmClickListener(addPhotoListener);
            sweetAlertDialog.show();
        }
    };

    private SweetAlertDialog.OnSweetClickListener addPhotoListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sDialog) {
            // The confirm dialog is closed before the picker is launched.
            sweetAlertDialog.dismiss();
            Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
            // 是否显示调用相机拍照
            intent.putExtra("show_camera", true);
            // 最大图片选择数量
            intent.putExtra("max_select_count", 9);
            // 设置模式：单选
            intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
            // Request code 1 marks the picker result in onActivityResult, and the crop step uses
            // 2.
            startActivityForResult(intent, 1);
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and the base-class call is skipped for them
        // too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    //获取图片路径，进行裁剪
                    File file = new File(ActivityUtil.getImageUrl(data));
                    // Only an existing, non-empty file is sent to cropping. Otherwise the flow
                    // stops without a message.
                    if (file.exists() && file.length() > 0) {
                        Uri uri = Uri.fromFile(file);
                        ActivityUtil.startCrop(this, 2, uri);
                    }
                    break;
                case 2:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The crop result carries the bitmap in the data extra. It is written
                            // under the same avatar_<objectId>.png name that updataAvatar gives
                            // the upload.
                            Bitmap photo = extras.getParcelable("data");
                            String avatarFileName = "avatar_" + AVUser.getCurrentUser().getObjectId() + ".png";
                            File avatarFile = ActivityUtil.saveFileToSdCard(mContext, photo, avatarFileName);
                            updataAvatar(avatarFile.getAbsolutePath());
                        } else {
                            // Returning here also skips super.onActivityResult.
                            return;
                        }
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void updataAvatar(String avatarPath) {
        try {
            // Building the AVFile from a local path can throw IOException. That case is only
            // logged below, so no toast is shown.
            final AVFile file = AVFile
                    .withAbsoluteLocalPath("avatar_" + currentUser.getObjectId() + ".png",
                            avatarPath);

            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // The URL is read only after the file upload succeeds. It is then stored
                        // on currentUser and saved in a second background call, so currentUser
                        // holds the new URL locally even if that save fails.
                        currentUser.put("avatar", file.getUrl());
                        currentUser
                                .saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e != null) {
                                            ActivityUtil.toastShow(
                                                    mContext,
                                                    getString(R.string.str_sync_avatar_defeated)
                                            );
                                            Log.e(TAG, "updataAvatar", e);

                                        } else {
                                            // This reload uses a transparent placeholder rather
                                            // than the default avatar while the new image
                                            // downloads.
                                            Picasso.with(mContext)
                                                    .load(currentUser.getString("avatar"))
                                                    .transform(ActivityUtil.corner(mContext, 1, 100))
                                                    .placeholder(R.drawable.placeholder_transparency) //显示透明占位图
                                                    .error(R.drawable.default_avatar) //加载失败时显示默认图
                                                    .into(avatarImg);

                                            // Replaces RongIM's cached info for this objectId with
                                            // the current nickname and the new avatar URI, so chat
                                            // views can show the new avatar.
                                            RongIM.getInstance().refreshUserInfoCache(new UserInfo(currentUser.getObjectId(), currentUser.getString("nickname"), Uri.parse(currentUser.getString("avatar"))));
                                            ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_succeed));
                                        }
                                    }
                                });
                    } else {
                        ActivityUtil.toastShow(mContext, getString(R.string.str_sync_avatar_defeated));
                        Log.e(TAG, "updataAvatar", e);
                    }
                }
            });
        } catch (IOException e1) {
            Log.e(TAG, "updataAvatar.IOException", e1);
        }

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Both the action-bar icon and the chat icon use this listener, and the view id
            // chooses the activity to start.
            switch (v.getId()) {
                case R.id.bar_right_icon:
                    intent.setClass(mContext, ModificationUserInfoActivity.class);
                    break;
                case R.id.iv_chat:
                    intent.setClass(mContext, ConversationListStaticActivity.class);
                    break;
            }
            startActivity(intent);
        }
    };

    @Override
    public void onEventMainThread(EventBase event) {
        // UPDATE_USER reloads the nickname and gender from the local currentUser, not from the
        // server.
        if(event.getId()== EventBase.UPDATE_USER){
            userNameTxt.setText(currentUser.getString("nickname"));
            setGender(currentUser);
        }
    }

    @Override
    protected String setTitle() {
        return getString(R.string.title_my);
    }
}
