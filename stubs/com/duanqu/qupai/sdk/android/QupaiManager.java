// Stand-in for Qupai's com.duanqu.qupai.sdk.android.QupaiManager: hands out the one QupaiService (it can always start here).
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class QupaiManager {
    private static QupaiService service;

    public static synchronized QupaiService getQupaiService(Context context) {
        if (service == null) {
            service = new Service();
        }
        return service;
    }

    private static class Service implements QupaiService {
        @Override
        public void showRecordPage(Activity activity, int requestCode, boolean showGuide) {
            activity.startActivityForResult(new Intent(activity, QupaiRecordActivity.class), requestCode);
        }

        @Override
        public void deleteDraft(Context context, Intent data) {
            Bundle result = data == null ? null : data.getBundleExtra(QupaiRecordActivity.RESULT_KEY);
            if (result == null) {
                return;
            }
            String path = result.getString(QupaiRecordActivity.KEY_PATH);
            if (path != null) {
                new File(path).delete();
            }
            String[] thumbnails = result.getStringArray(QupaiRecordActivity.KEY_THUMBNAIL);
            if (thumbnails != null) {
                for (String thumbnail : thumbnails) {
                    new File(thumbnail).delete();
                }
            }
        }
    }
}
