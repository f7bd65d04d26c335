package com.oblevik.pet.utils;

/**
 * Keys and hosts of the outside services. Pictures and videos go to the Qiniu upload host on this
 * machine (127.0.0.1, QINIU_PORT), which also serves them back by key.
 */
public class KeyUtil {

    public static final String LEANCLOUD_APP_ID = "YOUR_LEANCLOUD_APP_ID";
    public static final String LEANCLOUD_APP_KEY = "YOUR_LEANCLOUD_APP_KEY";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QUPAI_APP_KEY = "YOUR_QUPAI_APP_KEY";
    public static final String QUPAI_APP_SECRET = "YOUR_QUPAI_APP_SECRET";

    /** Port of the Qiniu upload host; the one place it is set. */
    public static final int QINIU_PORT = 18090;

    /** Host (and port) uploads are sent to. */
    public static String qiniuUpHost() {
        return "127.0.0.1:" + QINIU_PORT;
    }

    public static String qiniuBucket() {
        return "pet";
    }

    /** A picture's public URL is this plus its key. */
    public static String qiniuBaseUrl() {
        return "http://" + qiniuUpHost() + "/";
    }

    /** Host of the uploaded videos ("http://" + domain + "/v/" + id + ".mp4"). */
    public static String qupaiDomain() {
        return qiniuUpHost();
    }
}
