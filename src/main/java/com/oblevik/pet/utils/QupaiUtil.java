package com.oblevik.pet.utils;

import android.content.Context;
import android.util.Log;

import com.duanqu.qupai.auth.AuthService;
import com.duanqu.qupai.auth.QupaiAuthListener;
import com.oblevik.pet.Constant;

/**
 * Qupai authorization: the access token it answers is what video uploads are made with.
 */
public class QupaiUtil {

    private static String TAG = QupaiUtil.class.getSimpleName();

    /**
     * Asks Qupai for an access token and stores it as PrefUtil.QUPAI_ACCESS_TOKEN.
     */
    public static void initAuth(final Context context) {
        final Context appContext = context.getApplicationContext();
        AuthService service = AuthService.getInstance();
        service.setQupaiAuthListener(new QupaiAuthListener() {
            @Override
            public void onAuthError(int errorCode, String message) {
                Log.e(TAG, "qupai auth error " + errorCode + " " + message);
            }

            @Override
            public void onAuthComplte(int responseCode, String responseMessage) {
                PrefUtil.setPrefStr(appContext, PrefUtil.QUPAI_ACCESS_TOKEN, responseMessage);
            }
        });
        service.startAuth(appContext, KeyUtil.QUPAI_APP_KEY, KeyUtil.QUPAI_APP_SECRET, Constant.PET_UUID);
    }
}
