// Stand-in for Qupai's com.duanqu.qupai.upload.QupaiUploadListener: what a video upload reports.
package com.duanqu.qupai.upload;

public interface QupaiUploadListener {
    void onUploadProgress(String uuid, long uploadedBytes, long totalBytes);

    void onUploadError(String uuid, int responseCode, String responseMessage);

    /** responseMessage is the id of the uploaded video. */
    void onUploadComplte(String uuid, int responseCode, String responseMessage);
}
