package com.oblevik.pet.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences. An int never stored reads 0, a string null.
 */
public class PrefUtil {

    private static final String PREF_NAME = "pet_pref";

    /** updateCode of the last version check (1, 2 or 3) */
    public static final String VERSION_MUST_FINISH = "version_must_finish";
    /** 未读数 */
    public static final String BADGE_COMMENT = "badge_comment";
    public static final String BADGE_IM = "badge_im";
    public static final String BADGE_PRAISE = "badge_praise";
    public static final String BADGE_SYS = "badge_sys";
    /** access token of the Qupai upload */
    public static final String QUPAI_ACCESS_TOKEN = "qupai_access_token";
    /** version code for which the star hint was shown */
    public static final String STAR_HINT = "star_hint";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int getPrefInt(Context context, String key) {
        return getPref(context).getInt(key, 0);
    }

    public static void setPrefInt(Context context, String key, int value) {
        getPref(context).edit().putInt(key, value).commit();
    }

    public static String getPrefStr(Context context, String key) {
        return getPref(context).getString(key, null);
    }

    public static void setPrefStr(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).commit();
    }

    public static void deletePref(Context context, String key) {
        getPref(context).edit().remove(key).commit();
    }
}
