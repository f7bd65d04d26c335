package com.oblevik.pet.utils;

/**
 * Qiniu image processing URLs (imageView2) of a stored picture.
 */
public class QiniuUtil {

    /** Scaled to width px wide, keeping the aspect ratio. */
    public static String getZoomThumbnail(String url, int width) {
        return url + "?imageView2/2/w/" + width;
    }

    /** Scaled and clipped from the centre to exactly width x height px. */
    public static String getClipThumbnail(String url, int width, int height) {
        return url + "?imageView2/1/w/" + width + "/h/" + height;
    }
}
