// Stand-in for Qupai's com.duanqu.qupai.upload.UploadService: uploads a recorded video and its thumbnail on a worker
// thread to the video host, which here is the local Qiniu stand-in server (files "v/<id>.mp4" and "v/<id>.jpg"),
// and reports progress, then completion with the new video id (or an error), on the main looper.
package com.duanqu.qupai.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.duanqu.qupai.bean.QupaiUploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import standin.qiniu.QiniuUploadServer;

public class UploadService {
    private static UploadService instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private QupaiUploadListener listener;

    public static synchronized UploadService getInstance() {
        if (instance == null) {
            instance = new UploadService();
        }
        return instance;
    }

    public void setQupaiUploadListener(QupaiUploadListener listener) {
        this.listener = listener;
    }

    /**
     * The stub ignores context; space, shareType, tags and description are stored in the task but
     * never sent with the upload.
     */
    public QupaiUploadTask createTask(Context context, String uuid, File videoFile, File thumbnailFile,
                                      String accessToken, String space, int shareType, String tags,
                                      String description) {
        return new QupaiUploadTask(uuid, videoFile, thumbnailFile, accessToken, space, shareType, tags,
                description);
    }

    public void startUpload(final QupaiUploadTask task) {
        final QupaiUploadListener target = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(task, target);
            }
        }, "QupaiUpload");
        thread.setDaemon(true);
        thread.start();
    }

    private void upload(final QupaiUploadTask task, final QupaiUploadListener target) {
        // Only an empty token is rejected here; any other string passes, even one that never came
        // from AuthService.
        if (TextUtils.isEmpty(task.getAccessToken())) {
            postError(task, target, 401, "access token invalid");
            return;
        }
        byte[] video;
        byte[] thumbnail;
        try {
            video = read(task.getVideoFile());
            thumbnail = read(task.getThumbnailFile());
        } catch (IOException e) {
            postError(task, target, 400, "file error: " + e.getMessage());
            return;
        }
        final long total = video.length + thumbnail.length;
        final String videoId = UUID.randomUUID().toString().replace("-", "");
        QiniuUploadServer.put("v/" + videoId + ".mp4", video);
        // Progress comes in two jumps, after each whole file is stored, rather than while the
        // bytes are being sent.
        postProgress(task, target, video.length, total);
        QiniuUploadServer.put("v/" + videoId + ".jpg", thumbnail);
        postProgress(task, target, total, total);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onUploadComplte(task.getUuid(), 200, videoId);
                }
            }
        });
    }

    private void postProgress(final QupaiUploadTask task, final QupaiUploadListener target, final long uploaded,
                              final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onUploadProgress(task.getUuid(), uploaded, total);
                }
            }
        });
    }

    private void postError(final QupaiUploadTask task, final QupaiUploadListener target, final int code,
                           final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onUploadError(task.getUuid(), code, message);
                }
            }
        });
    }

    private static byte[] read(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new IOException("no file " + file);
        }
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    throw new IOException("short read " + file);
                }
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
