/*
 * Splash screen that stays for at least DELAY_TIME while the cloud function "checkVersion" is
 * called with the app's version code and channel. Two paths race to leave. The delayTimer message
 * leaves only if allowSkip is set. The cloud answer leaves directly if more than 2000 ms have
 * passed, and otherwise sets allowSkip and leaves the exit to the timer. updateCode 1 goes on, 2
 * goes on carrying the version object, and 3 opens the update dialog and keeps the user here. Each
 * answered updateCode is stored in prefs, so an offline start after a code 3 is blocked by a
 * dialog.
 */
package com.oblevik.pet.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.oblevik.pet.MainActivity;
import com.oblevik.pet.R;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;
import com.oblevik.pet.utils.ActivityUtil;
import com.oblevik.pet.utils.PrefUtil;
import com.oblevik.pet.utils.VersionUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * 加载界面
 */
public class LoadingActivity extends Activity {
    private static String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Read by the timer handler; true means a version answer (or an offline start) already allows
     * leaving when the minimum time ends.
     */
    private boolean allowSkip = false;
    /**
     * Set in onCreate; each callback measures elapsed time from here.
     */
    private long startTime;
    /**
     * Minimum display time in ms; the callbacks compare against DELAY_TIME - 100, that is 2000 ms.
     */
    private static final long DELAY_TIME = 2100L;
    /**
     * Last answer from checkVersion; the timer and the continue button both read it.
     */
    private AVObject versionInfo;
    private TextView continueTxt, closeTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_loading);

        ImageView logoImg = (ImageView) findViewById(R.id.iv_logo);
        Picasso.with(this)
                .load(R.drawable.app_logo2)
                .transform(ActivityUtil.corner(LoadingActivity.this, 0, 100))
                .into(logoImg);
        continueTxt = (TextView) findViewById(R.id.tv_continue);
        continueTxt.setOnClickListener(continueListener);
        closeTxt = (TextView) findViewById(R.id.tv_close);
        closeTxt.setOnClickListener(closelistener);
        // startTime is taken before the check and the timer start, so both measure from the same
        // moment.
        startTime = System.currentTimeMillis();
        checkVersion();
        delaySkip();
    }

    private void checkVersion() {
        if (ActivityUtil.getNetworkState(this) == 0) {
            // 3 is the stored code from a forced-update answer; it stays until a later online
            // check stores another value.
            if (PrefUtil.getPrefInt(this, PrefUtil.VERSION_MUST_FINISH) == 3) {
                noNetDialog();
            } else {
                allowSkip = true;
            }
        } else {
            try {
                String appChannel = VersionUtil.getAppChannel(getApplication());
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("appVersion", VersionUtil.getAppVersionCode(LoadingActivity.this));
                params.put("appChannel", appChannel);
                AVCloud.rpcFunctionInBackground("checkVersion", params, new FunctionCallback() {
                    @Override
                    public void done(Object result, AVException e) {
                        // Example: an answer at 2500 ms exceeds 2000 and leaves at once; one at
                        // 800 ms only sets allowSkip, and the timer leaves at 2100 ms.
                        long skipTime = System.currentTimeMillis() - startTime;
                        if (e != null) {
                            // A failed check is handled like "no update": leave now if late, else
                            // let the timer leave.
                            Log.e(TAG, "checkVersion error ----" + e);
                            if (skipTime > DELAY_TIME - 100) {
                                toMain(null);
                                // Cleared after leaving so a timer message still pending does not
                                // start a second activity.
                                allowSkip = false;
                            } else {
                                allowSkip = true;
                            }
                        } else {
                            versionInfo = (AVObject) result;
                            // A code other than 1, 2 or 3 matches no case, so nothing sets
                            // allowSkip.
                            switch (versionInfo.getInt("updateCode")) {
                                case 1:// 不用更新直接跳转
                                    if (skipTime > DELAY_TIME - 100) {
                                        toMain(null);
                                    } else {
                                        allowSkip = true;
                                    }
                                    // Stored so a later offline start knows the last check did not
                                    // demand an update.
                                    PrefUtil.setPrefInt(LoadingActivity.this, PrefUtil.VERSION_MUST_FINISH, 1);
                                    break;
                                // A late answer jumps here; an early one leaves through the timer,
                                // which passes versionInfo on too.
                                case 2:
                                    // 不强制要求更新
                                    if (skipTime > DELAY_TIME - 100) {
                                        // 如果已过最短时间，则直接跳转
                                        toMain(versionInfo);
                                    } else {
                                        allowSkip = true;
                                    }
                                    PrefUtil.setPrefInt(LoadingActivity.this, PrefUtil.VERSION_MUST_FINISH, 2);
                                    break;
                                // Forced update: the dialog is shown and allowSkip is cleared, so
                                // the timer will not leave.
                                case 3:
                                    // 强制要求更新
                                    new UpdateVersionDialog(LoadingActivity.this, versionInfo).show();
                                    PrefUtil.setPrefInt(LoadingActivity.this, PrefUtil.VERSION_MUST_FINISH, 3);
                                    allowSkip = false;
                                    // These two texts let the user reopen the update dialog or
                                    // close the app, since the back key is blocked.
                                    continueTxt.setVisibility(View.VISIBLE);
                                    closeTxt.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes versionInfo as the "version" extra when given. It opens the login screen when nobody
     * is signed in and the main screen otherwise, then finishes so back does not return here.
     */
    private void toMain(AVObject versionInfo) {
        Intent intent = new Intent();
        if (versionInfo != null)
            intent.putExtra("version", versionInfo);
        if (AVUser.getCurrentUser() == null) {
            intent.setClass(LoadingActivity.this, LoginActivity.class);
        } else {
            intent.setClass(LoadingActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Posts a message with what = 1 to handler after DELAY_TIME ms.
     */
    private void delaySkip() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, DELAY_TIME);
    }

    /**
     * Leaves only when allowSkip is set. The version object is passed on only for updateCode 2, so
     * a code 1 answer at 900 ms leads to toMain(null) at 2100 ms.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1 && allowSkip) {
                toMain(versionInfo != null && versionInfo.getInt("updateCode") == 2 ? versionInfo : null);
            }
        }
    };

    /**
     * With no answer yet (a failed or unfinished check), tapping retries the check; otherwise it
     * reopens the update dialog.
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (versionInfo == null) {
                checkVersion();
            } else {
                new UpdateVersionDialog(LoadingActivity.this, versionInfo).show();
            }

        }
    };

    /**
     * A dialog the user cannot dismiss by tapping outside it: cancel closes the splash, confirm
     * runs the version check again.
     */
    private void noNetDialog() {
        SweetAlertDialog alertDialog = new SweetAlertDialog(LoadingActivity.this, SweetAlertDialog.WARNING_TYPE);
        alertDialog.setTitleText("提示");
        alertDialog.setConfirmText(getString(R.string.str_confirm));
        alertDialog.setContentText("请连接网络后再试");
        alertDialog.setCancelText("取消");
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                finish();
            }
        });
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                checkVersion();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private View.OnClickListener closelistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Returning true consumes the back key, so the activity is not finished by it; tv_close is the
     * way out.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 加载期间屏蔽返回键
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume and pause to the JPush SDK, which expects these calls in each activity's
        // onResume and onPause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

}
