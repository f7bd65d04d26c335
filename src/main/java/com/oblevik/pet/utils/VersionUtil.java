/*
 * Reads the installed package's version code and name and its CHANNEL meta-data, opens the
 * installer on an APK, and runs the update check. checkVersion reads the channel first. It then
 * asks AppAction for that channel's version rows, sorted by versionCode from high to low. When the
 * background query answers, the callback compares the first row with getAppVersionCode. It then
 * opens UpdateVersionDialog or, when showToast is set, shows a failure toast or one saying the app
 * is current. The activity passed in serves for the toasts, the code comparison and the dialog.
 */
package com.oblevik.pet.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.remote.AppAction;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;

import java.io.File;
import java.util.List;

/**
 * The installed version, the release channel and the update check.
 */
public class VersionUtil {

    private static String TAG = VersionUtil.class.getSimpleName();

    /** Application meta-data naming the release channel. */
    private static final String CHANNEL = "CHANNEL";

    public static String getAppChannel(Application application) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = application.getPackageManager()
                .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        // Null when the application has no meta-data or no CHANNEL entry; checkVersion then passes
        // that null to the version query as the channel.
        return info.metaData == null ? null : info.metaData.getString(CHANNEL);
    }

    /** versionCode of the installed package, 0 when it cannot be read. */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "version code error", e);
            return 0;
        }
    }

    /** versionName of the installed package, "" when it cannot be read. */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "version name error", e);
            return "";
        }
    }

    /** Opens the system installer on the APK at path. */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Without this flag, starting the installer from a context that is not an Activity would
        // fail, since such a start needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Looks up the newest VersionInfo of this channel; a versionCode above the installed one opens
     * UpdateVersionDialog, else (when showToast) a toast says the app is up to date.
     */
    public static void checkVersion(final Activity activity, Application application, AppAction appAction,
                                    final boolean showToast) {
        String channel;
        try {
            channel = getAppChannel(application);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "channel error", e);
            // The check stops here: no query is made and no toast is shown, even when showToast is
            // set.
            return;
        }
        // With the highest versionCode first, only list.get(0) needs comparing. For example, rows
        // 12 and 15 against installed 14 give 15 > 14, so the dialog opens.
        appAction.getLastVersionInfo(channel).orderByDescending("versionCode")
                .findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        if (e != null) {
                            Log.e(TAG, "check version error", e);
                            if (showToast) {
                                Toast.makeText(activity, activity.getString(R.string.str_failure),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (list.size() > 0
                                && list.get(0).getInt("versionCode") > getAppVersionCode(activity)) {
                            // Only a strictly greater code opens the dialog. If the installed code
                            // cannot be read it counts as 0, so any row with a positive code opens
                            // the dialog.
                            new UpdateVersionDialog(activity, list.get(0)).show();
                        } else if (showToast) {
                            // Also reached when the list is empty, so a channel with no rows reads
                            // as up to date.
                            Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
