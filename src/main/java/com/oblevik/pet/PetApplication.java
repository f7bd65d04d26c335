package com.oblevik.pet;

import android.app.Application;
import android.util.Log;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.duanqu.qupai.sdk.android.QupaiManager;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.listener.RongCloudEvent;
import com.oblevik.pet.remote.AppAction;
import com.oblevik.pet.remote.AppActionImpl;
import com.oblevik.pet.utils.KeyUtil;
import com.oblevik.pet.utils.QupaiUtil;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.tauth.Tencent;

import io.rong.imkit.RongIM;

/**
 * Starts the outside services once for the whole app and holds what the screens share: the
 * remote layer, the Qiniu upload manager, the Qupai video service and the QQ instance.
 */
public class PetApplication extends Application {

    private static String TAG = PetApplication.class.getSimpleName();

    public static Tencent mTencent;

    private AppAction appAction;
    private UploadManager uploadManager;
    /** null when the video service could not start; AddFeedActivity then turns video off. */
    private QupaiService mQupaiService;

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册子类 before the SDK starts, so queries answer PetBO, FeedBD and CommentBO.
        AVObject.registerSubclass(PetBO.class);
        AVObject.registerSubclass(FeedBD.class);
        AVObject.registerSubclass(CommentBO.class);
        AVOSCloud.initialize(this, KeyUtil.LEANCLOUD_APP_ID, KeyUtil.LEANCLOUD_APP_KEY);

        appAction = new AppActionImpl();

        Configuration config = new Configuration.Builder()
                .zone(new FixedZone(new String[]{KeyUtil.qiniuUpHost()}))
                .useHttps(false)
                .build();
        uploadManager = new UploadManager(config);
        // Turns off the Qiniu SDK's upload statistics.
        com.qiniu.android.collect.Config.isUpload = false;

        mTencent = Tencent.createInstance(KeyUtil.QQ_APP_ID, this);

        initQupai();

        RongIM.init(this);
        RongCloudEvent.init(this);
        RongCloudEvent.getInstance().setOtherListener();
    }

    /** 短视频: the service, and the access token uploads need. */
    private void initQupai() {
        try {
            mQupaiService = QupaiManager.getQupaiService(this);
            QupaiUtil.initAuth(this);
        } catch (Exception e) {
            Log.e(TAG, "qupai service error", e);
            mQupaiService = null;
        }
    }

    public AppAction getAppAction() {
        return appAction;
    }

    public UploadManager getUploadManager() {
        return uploadManager;
    }

    public QupaiService getQupaiService() {
        return mQupaiService;
    }
}
