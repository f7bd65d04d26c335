package com.oblevik.pet.result;

import android.content.Intent;
import android.os.Bundle;

/**
 * The result of Qupai's recording screen: the intent holds a Bundle under RESULT_KEY with the
 * video path, its thumbnail paths and its duration.
 */
public class RecordResult {

    public static final String RESULT_KEY = "qupai.edit.result";
    public static final String KEY_PATH = "path";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_DURATION = "duration";

    private final Bundle bundle;

    public RecordResult(Intent data) {
        bundle = data.getBundleExtra(RESULT_KEY);
    }

    /** 视频路径 */
    public String getPath() {
        return bundle.getString(KEY_PATH);
    }

    /** 缩略图路径 */
    public String[] getThumbnail() {
        return bundle.getStringArray(KEY_THUMBNAIL);
    }

    /** 时长 (ms) */
    public long getDuration() {
        return bundle.getLong(KEY_DURATION);
    }
}
