// Stand-in for the LeanCloud Android SDK's AVOSCloud: start-up of the SDK (the backend is in process,
// so there is nothing to connect to).
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
