/*
 * Shows and edits the current user's account: a nickname field, a gender icon toggled by tapping,
 * experience and consecutive-login-day counts, a medal grid, and QQ and Sina Weibo bind rows.
 * initView fills the screen from currentUser and shows the local exp and login-day values at once
 * through setView. It then refreshes those values from the server and loads the medals, both in
 * the background. Each bind row's click listener is chosen between bind and unBind by whether a
 * token exists, and a successful SNS.logout switches it back to bind. Nickname and gender edits
 * stay in fields until the action-bar commit icon hands them to appAction.saveUserInfo.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.sns.SNS;
import com.avos.sns.SNSType;
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.R;
import com.oblevik.pet.adapter.MedalAdapter;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.listener.QQUiListener;
import com.oblevik.pet.listener.SinaAuthListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;

public class ModificationUserInfoActivity extends ActionbarBaseActivity {

    private static String TAG = ModificationUserInfoActivity.class.getSimpleName();
    private EditText nicknameEdit;
    private ImageView genderImg;
    /**
     * Gender code kept for saving: 1 shows the man icon and 2 the women icon. The setGender toggle
     * updates it and saveUserInfo reads it.
     */
    private int gender;
    protected MedalAdapter medalAdapter;
    protected GridView medalGv;
    /**
     * Backing list for medalAdapter. queryMedal fills this same list in place, so the adapter sees
     * the new items without being rebuilt.
     */
    protected List<AVObject> medalList = new ArrayList<>();
    /**
     * Progress dialog built once in initView and passed to appAction.saveUserInfo. The user cannot
     * cancel it.
     */
    private SweetAlertDialog pDialog;
    /**
     * QQ授权回调
     */
    private QQUiListener qqUiListener;
    /**
     * Created only when the Weibo bind row is tapped. While it is non-null, onActivityResult
     * forwards results to it.
     */
    private SsoHandler mSsoHandler;

    private TextView expTxt;
    private TextView loginDayTxt;
    private TextView bindQqTxt;
    private TextView bindWeiboTxt;

    @Override
    protected int initLayout() {
        return R.layout.activity_userinfo;
    }

    @Override
    protected void initialize() {
        initView();
    }

    private void initView() {
        ImageView rightIcon = (ImageView) actionbarView.findViewById(R.id.bar_right_icon);
        rightIcon.setImageResource(R.drawable.icon_bar_commit);
        // Edits are saved only when this commit icon is tapped.
        rightIcon.setOnClickListener(saveUserInfo);
        qqUiListener = new QQUiListener(this, 2);
        String nickname = currentUser.getString("nickname");
        gender = currentUser.getInt("gender");
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Loading");
        pDialog.setCancelable(false);
        loginDayTxt = (TextView) findViewById(R.id.tv_login_day_count);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        genderImg = (ImageView)findViewById(R.id.iv_gender);
        expTxt = (TextView)findViewById(R.id.tv_exp);
        genderImg.setOnClickListener(setGender);
        nicknameEdit.setText(nickname);
        // Only codes 1 and 2 set an icon and a tag here. setGender chooses which way to switch by
        // comparing this tag.
        if (gender == 1) {
            genderImg.setImageResource(R.drawable.icon_sex_man);
            genderImg.setTag(getString(R.string.tag_man));
        } else if (gender == 2) {
            genderImg.setImageResource(R.drawable.icon_sex_women);
            genderImg.setTag(getString(R.string.tag_women));
        }
        bindQqTxt = (TextView) findViewById(R.id.tv_bind_qq);
        bindWeiboTxt = (TextView)findViewById(R.id.tv_bind_weibo);
        /**
         * 判断绑定,显示效果
         */
        if(currentUser.getQQWeiboToken() ==null ||currentUser.getQQWeiboToken().equals("")){
            bindQqTxt.setOnClickListener(bind);
        }else{
            bindQqTxt.setText("已绑定");
            bindQqTxt.setOnClickListener(unBind);
        }
        if(currentUser.getSinaWeiboToken() ==null || currentUser.getSinaWeiboToken().equals("")){
            bindWeiboTxt.setOnClickListener(bind);
        }else{
            bindWeiboTxt.setText("已绑定");
            bindWeiboTxt.setOnClickListener(unBind);
        }
        // setView shows the locally cached exp and login days first. updateUserData overwrites
        // them with the server values when its query returns.
        setView();
        updateUserData();
        medalGv = (GridView) findViewById(R.id.gv_medal);
        medalAdapter = new MedalAdapter(mContext, medalList);
        medalGv.setAdapter(medalAdapter);
        // The adapter is attached before the query, so the callback only needs to append and
        // notify.
        queryMedal();
    }

    private void queryMedal(){
        // Runs in the background. On error the grid stays empty and the failure is only logged.
        appAction.queryMedal().findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> medals, AVException e) {
                if (e != null) {
                    Log.e(TAG, "query medal error", e);
                } else {
                    // addAll appends, so running queryMedal again without clearing medalList would
                    // show duplicate medals.
                    medalList.addAll(medals);
                    medalAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setView(){
        expTxt.setText(String.valueOf(currentUser.getInt("exp")));
        // For example, a continuousLoginDay of 5 is shown as 5天.
        loginDayTxt.setText(currentUser.getInt("continuousLoginDay") + "天");
    }


    private void updateUserData(){
        // NETWORK_ELSE_CACHE tries the server first and falls back to the cached result when the
        // network request fails.
        appAction.queryUser(currentUser.getObjectId(), AVQuery.CachePolicy.NETWORK_ELSE_CACHE)
                .findInBackground(new FindCallback<AVUser>() {
                    @Override
                    public void done(List<AVUser> avUsers, AVException e) {
                        if (e != null) {
                            Log.e(TAG, "query user errer", e);
                        } else if (avUsers.size() == 0) {
                            Log.e(TAG, "no user");
                        } else {
                            // Only the first returned user is used. Its exp and login-day values
                            // are copied into currentUser so later reads see them, and then the
                            // labels are redrawn.
                            currentUser.put("exp", avUsers.get(0).getInt("exp"));
                            currentUser.put("continuousLoginDay", avUsers.get(0).getInt("continuousLoginDay"));
                            setView();
                        }
                    }
                });
    }

    private View.OnClickListener setGender = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap swaps the tag between man and women and flips gender between 1 and 2. The
            // image, tag and field change together so they stay in step.
            if (genderImg.getTag().equals(getString(R.string.tag_man))) {
                genderImg.setTag(getString(R.string.tag_women));
                genderImg.setImageResource(R.drawable.icon_sex_women);
                gender = 2;
            } else if (genderImg.getTag().equals(getString(R.string.tag_women))) {
                genderImg.setTag(getString(R.string.tag_man));
                genderImg.setImageResource(R.drawable.icon_sex_man);
                gender = 1;
            }
        }
    };

    /*
      *第三方绑定监听
      */
    private View.OnClickListener bind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both rows and picks the platform by the clicked view's id.
            switch (v.getId()) {
                case R.id.tv_bind_qq://qq
                    PetApplication.mTencent.login(ModificationUserInfoActivity.this, "all", qqUiListener);
                    break;
                case R.id.tv_bind_weibo://weibo
                    // 快速授权

                    AuthInfo authInfo = new AuthInfo(ModificationUserInfoActivity.this, "YOUR_SINA_APP_KEY", "http://www.sina.com", "email,direct_messages_read,direct_messages_write");
                    // Kept in a field because the Weibo SSO result arrives later in
                    // onActivityResult. That result has to be passed to this handler before
                    // SinaAuthListener is called.
                    mSsoHandler = new SsoHandler(ModificationUserInfoActivity.this, authInfo);
                    mSsoHandler.authorize(new SinaAuthListener(mContext, 2));
                    break;

            }
        }
    };

    /**
     * 解绑
     */
    private View.OnClickListener unBind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_bind_qq://qq
                    // Unbinding asks first, and the logout runs only from the dialog's confirm
                    // button.
                    new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setContentText("您的帐号将解除绑定QQ")
                            .setConfirmClickListener(unQQListener).show();
                    break;
                case R.id.tv_bind_weibo://weibo
                    new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setContentText("您的帐号将解除绑定微博")
                            .setConfirmClickListener(unWeiboListener).show();
                    break;

            }
        }
    };

    /**
     * On success the QQ label goes back to 绑定, the row binds again and the dialog closes. On
     * failure a toast is shown and the label is left as it was.
     */
    private SweetAlertDialog.OnSweetClickListener unQQListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            // Because the dialog is dismissed only on success, it stays open after a failure and
            // the user can confirm again.
            SNS.logout(currentUser, SNSType.AVOSCloudSNSQQ, new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "QQ解绑失败", e);
                        Toast.makeText(mContext, "解绑失败，请检查网络", Toast.LENGTH_LONG).show();
                    } else {
                        bindQqTxt.setText("绑定");
                        bindQqTxt.setOnClickListener(bind);
                        sweetAlertDialog.dismiss();
                    }

                }
            });

        }
    };
    /**
     * Same flow as unQQListener, but for the Sina Weibo binding. On success the Weibo row returns
     * to 绑定 with the bind listener and the dialog closes. On failure a toast is shown and the
     * dialog stays open.
     */
    private SweetAlertDialog.OnSweetClickListener unWeiboListener = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sweetAlertDialog) {
            SNS.logout(currentUser, SNSType.AVOSCloudSNSSinaWeibo, new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        Log.e(TAG, "weibo解绑失败", e);
                        Toast.makeText(mContext, "解绑失败，请检查网络", Toast.LENGTH_LONG).show();
                    } else {
                        bindWeiboTxt.setText("绑定");
                        bindWeiboTxt.setOnClickListener(bind);
                        sweetAlertDialog.dismiss();
                    }
                }
            });

        }
    };

    private View.OnClickListener saveUserInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The nickname is trimmed. It is sent with the current gender field, which holds any
            // toggled value, and with the shared progress dialog.
            String nickname = nicknameEdit.getText().toString().trim();
            appAction.saveUserInfo(mContext, nickname, gender, pDialog);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a Weibo bind attempt creates mSsoHandler, so without one the result goes only to
        // the base class.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected String setTitle() {
        return "帐号信息";
    }
}
