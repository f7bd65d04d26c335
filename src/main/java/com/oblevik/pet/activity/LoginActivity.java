/*
 * Sign-in screen with two ways in: QQ login through the shared Tencent instance in PetApplication,
 * and Weibo SSO authorization. Each way hands its result to a listener built with status 1.
 * onActivityResult forwards every returned result to both SDKs, since either login can come back
 * through it.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.oblevik.pet.PetApplication;
import com.oblevik.pet.R;
import com.oblevik.pet.base.NoActionbarBaseActivity;
import com.oblevik.pet.listener.QQUiListener;
import com.oblevik.pet.listener.SinaAuthListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

/**
 * 登录: sign in with QQ or Weibo. The listeners (status 1) log in, fill a new account's profile
 * and open MainActivity.
 */
public class LoginActivity extends NoActionbarBaseActivity {

    private QQUiListener qqUiListener;
    private SsoHandler mSsoHandler;

    @Override
    protected int initLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void initialize() {
        // One QQ listener is kept for the whole activity because login and
        // Tencent.onActivityResultData must receive the same instance.
        qqUiListener = new QQUiListener(this, 1);
        TextView qqTxt = (TextView) findViewById(R.id.tv_login_qq);
        TextView weiboTxt = (TextView) findViewById(R.id.tv_login_weibo);
        qqTxt.setOnClickListener(login);
        weiboTxt.setOnClickListener(login);
    }

    private View.OnClickListener login = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_login_qq:
                    // Passes the scope "all" and the kept listener. The outcome reaches
                    // qqUiListener, either directly or through onActivityResult.
                    PetApplication.mTencent.login(LoginActivity.this, "all", qqUiListener);
                    break;
                case R.id.tv_login_weibo:
                    AuthInfo authInfo = new AuthInfo(LoginActivity.this, "YOUR_SINA_APP_KEY", "http://www.sina.com", "email,direct_messages_read,direct_messages_write");
                    // Kept in a field so onActivityResult can pass the Weibo result back to it.
                    mSsoHandler = new SsoHandler(LoginActivity.this, authInfo);
                    mSsoHandler.authorize(new SinaAuthListener(mContext, 1));
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the QQ SDK together with the listener that started the login.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqUiListener);
        // mSsoHandler is null until the Weibo entry has been tapped. This check keeps a QQ-only
        // result from reaching a handler that does not exist.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
