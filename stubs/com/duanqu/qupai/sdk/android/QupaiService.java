// Stand-in for Qupai's com.duanqu.qupai.sdk.android.QupaiService: opens the recording screen and removes a draft.
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface QupaiService {
    /** Starts the recording screen for a result; the result intent is described in QupaiRecordActivity. */
    void showRecordPage(Activity activity, int requestCode, boolean showGuide);

    /** Removes the video and thumbnail files of the record result data. */
    void deleteDraft(Context context, Intent data);
}
