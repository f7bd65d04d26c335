package com.oblevik.pet.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths in the app's cache folder: the external one when storage is mounted (so other apps, such
 * as the package installer, can read the file), else the internal one.
 */
public class CacheUtils {

    public static String getCacheFilePath(Context context, String fileName) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, fileName).getAbsolutePath();
    }
}
