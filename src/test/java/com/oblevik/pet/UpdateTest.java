package com.oblevik.pet;

import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.oblevik.pet.activity.LoadingActivity;
import com.oblevik.pet.service.DownloadService;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import standin.qiniu.QiniuUploadServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the update dialog downloads the new APK from the file host, shows the progress and opens
 * the installer on the downloaded file.
 */
public class UpdateTest extends AppTestBase {

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        byte[] apk = new byte[300 * 1024];
        new Random(3).nextBytes(apk);
        QiniuUploadServer.put("pet-3.apk", apk);
        StartAndVersionTest.release(3, 2);
        LoadingActivity splash = StartAndVersionTest.splash();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        UpdateVersionDialog dialog = (UpdateVersionDialog) ShadowDialog.getLatestDialog();

        TextView update = (TextView) dialog.findViewById(R.id.tv_update);
        update.performClick();
        assertEquals("下载中", update.getText().toString());
        NumberProgressBar bar = (NumberProgressBar) dialog.findViewById(R.id.number_progress_bar);
        assertTrue(bar.isShown());

        // The started service runs here; its download thread fetches the file over HTTP.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(SentAsAndroidSends.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 200 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertFalse("the dialog closes when the download is done", dialog.isShowing());
        assertEquals(100, bar.getProgress());
        Intent install = next(splash);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertEquals("pet-3.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theStickyServiceRestartedWithNoIntentRuns() {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    /**
     * DownloadService sends every status in one Intent it changes afterwards. Android copies an
     * intent when it is sent; Robolectric hands the same object to the receiver later, so each
     * status would read the last one. This copies it as Android does.
     */
    public static class SentAsAndroidSends extends DownloadService {
        @Override
        public void sendBroadcast(Intent intent) {
            super.sendBroadcast(new Intent(intent));
        }
    }
}
