// Stand-in for Qupai's com.duanqu.qupai.bean.QupaiUploadTask: one video upload (files, token and the video's details).
package com.duanqu.qupai.bean;

import java.io.File;

public class QupaiUploadTask {
    private final String uuid;
    private final File videoFile;
    private final File thumbnailFile;
    private final String accessToken;
    private final String space;
    private final int shareType;
    private final String tags;
    private final String description;

    public QupaiUploadTask(String uuid, File videoFile, File thumbnailFile, String accessToken, String space,
                           int shareType, String tags, String description) {
        this.uuid = uuid;
        this.videoFile = videoFile;
        this.thumbnailFile = thumbnailFile;
        this.accessToken = accessToken;
        this.space = space;
        this.shareType = shareType;
        this.tags = tags;
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
