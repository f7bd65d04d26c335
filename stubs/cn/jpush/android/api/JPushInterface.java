// Stand-in for JPush's cn.jpush.android.api.JPushInterface: push registration and the per-screen statistics calls.
// No push service runs here, so there is nothing to register with or report to.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void setDebugMode(boolean enable) {
    }

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
