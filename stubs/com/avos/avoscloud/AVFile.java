// Stand-in for the LeanCloud Android SDK's AVFile: a named file with a URL. Saving a local file gives
// it the file:// URL of that file (the backend is in process, so nothing is uploaded).
package com.avos.avoscloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AVFile implements Serializable {
    private final String name;
    private String url;
    private final HashMap<String, Object> metaData = new HashMap<>();
    private String localPath;

    public AVFile(String name, String url, Map<String, Object> metaData) {
        this.name = name;
        this.url = url;
        if (metaData != null) {
            this.metaData.putAll(metaData);
        }
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath)
            throws FileNotFoundException {
        File file = new File(absoluteLocalFilePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(absoluteLocalFilePath);
        }
        AVFile avFile = new AVFile(name, null, null);
        avFile.localPath = file.getAbsolutePath();
        return avFile;
    }

    public void saveInBackground(final SaveCallback callback) {
        if (localPath != null) {
            url = "file://" + localPath;
        }
        LocalBackend.post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }

    public String getUrl() {
        return url;
    }

    /** The URL with an image-view query: mode 2 fits within width x height, mode 1 crops to it. */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        if (url == null) {
            return null;
        }
        return url + "?imageView2/" + (scaleToFit ? 2 : 1) + "/w/" + width + "/h/" + height;
    }
}
