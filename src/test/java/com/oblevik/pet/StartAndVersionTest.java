/*
 * Drives LoadingActivity against a saved VersionInfo row. release() saves the newest release for
 * the app's channel, splash() builds the activity, and the main looper or the wall clock is
 * advanced before reading where the splash went. Depending on versionCode against minVersion and
 * whether a user is signed in, the splash starts LoginActivity or MainActivity, passes a newer
 * version along as the "version" extra, or stays on a blocking UpdateVersionDialog. The
 * VERSION_MUST_FINISH preference ends up holding the newest versionCode seen, and a preset value
 * decides whether an offline start asks to retry.
 */
package com.oblevik.pet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.oblevik.pet.activity.LoadingActivity;
import com.oblevik.pet.activity.LoginActivity;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;
import com.oblevik.pet.utils.KeyUtil;
import com.oblevik.pet.utils.PrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the splash asks checkVersion (the app is versionCode 1 of channel "official") and goes on,
 * or blocks for a forced update; offline, a stored forced update asks to retry.
 */
public class StartAndVersionTest extends AppTestBase {

    /** The newest release of the app's channel, as checkVersion reads it. */
    static void release(int versionCode, int minVersion) throws Exception {
        // Each call saves one more row. For example, release(3, 2) gives versionName "3.0" and an
        // APK named pet-3.apk under the file host's base URL, the name UpdateTest's download
        // expects.
        AVObject row = new AVObject("VersionInfo");
        row.put("channel", "official");
        row.put("versionCode", versionCode);
        row.put("versionName", versionCode + ".0");
        row.put("updateContent", "修复了一些问题");
        row.put("apkUrl", KeyUtil.qiniuBaseUrl() + "pet-" + versionCode + ".apk");
        row.put("minVersion", minVersion);
        row.save();
    }

    static LoadingActivity splash() {
        // setup() runs create through visible, so the splash's timing starts here.
        return Robolectric.buildActivity(LoadingActivity.class, new Intent()).setup().get();
    }

    private static void waitSplash() {
        // Advances only the looper clock by three seconds, running the splash's delayed
        // main-thread work.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * The splash times the answer with the wall clock, which the looper clock does not move: this
     * lets its minimum time (2100 ms from onCreate) pass for real.
     */
    private static void sleepPastSplash() throws InterruptedException {
        Thread.sleep(2100);
    }

    private static String screen(Intent intent) {
        // Intents from next() carry an explicit component, so the class name identifies the
        // screen.
        return intent.getComponent().getClassName();
    }

    @Test
    public void upToDateGoesToLoginWhenSignedOut() throws Exception {
        // versionCode 1 equals the app's own code, so the splash treats the app as up to date.
        release(1, 1);
        LoadingActivity splash = splash();
        waitSplash();
        assertEquals(LoginActivity.class.getName(), screen(next(splash)));
        assertTrue(splash.isFinishing());
        // The preference holds the newest versionCode, here 1.
        assertEquals(1, PrefUtil.getPrefInt(splash, PrefUtil.VERSION_MUST_FINISH));
    }

    @Test
    public void upToDateGoesToMainWhenSignedIn() throws Exception {
        release(1, 1);
        signIn("阿黄");
        LoadingActivity splash = splash();
        waitSplash();
        Intent intent = next(splash);
        assertEquals(MainActivity.class.getName(), screen(intent));
        // An up-to-date start hands MainActivity no "version" extra.
        assertNull(intent.getParcelableExtra("version"));
    }

    @Test
    public void newerVersionIsHandedToMain() throws Exception {
        // versionCode 2 is newer, but minVersion 1 does not exceed the app's 1, so the update is
        // offered, not forced.
        release(2, 1);
        signIn("阿黄");
        // The answer arrives after the minimum splash time, so the splash leaves at once with it.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).create();
        sleepPastSplash();
        // The remaining lifecycle steps run only after the real wait, so the answer is already
        // there when the splash resumes.
        LoadingActivity splash = controller.start().resume().visible().get();
        Intent intent = next(splash);
        assertEquals(MainActivity.class.getName(), screen(intent));
        AVObject version = intent.getParcelableExtra("version");
        assertEquals("2.0", version.getString("versionName"));
        // The preference now records versionCode 2, not minVersion 1.
        assertEquals(2, PrefUtil.getPrefInt(splash, PrefUtil.VERSION_MUST_FINISH));
    }

    @Test
    public void newerVersionAnsweredEarlyShowsTheUpdateDialogOnMain() throws Exception {
        release(2, 1);
        signIn("阿黄");
        LoadingActivity splash = splash();
        waitSplash();
        // The intent the splash produced is used to start MainActivity, which shows the update
        // dialog for version 2.0.
        start(MainActivity.class, next(splash));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateVersionDialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("升级到 2.0"));
    }

    @Test
    public void forcedUpdateBlocks() throws Exception {
        // minVersion 2 is above the app's versionCode 1, so the update is forced.
        release(3, 2);
        signIn("阿黄");
        LoadingActivity splash = splash();
        waitSplash();
        // No next screen is started; the splash stays behind the dialog.
        assertNull(next(splash));
        UpdateVersionDialog dialog = (UpdateVersionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("升级到 3.0"));
        assertTrue(shown, shown.contains("修复了一些问题"));
        assertTrue(shown, shown.contains("当前版本过低，请更新后使用"));
        // The splash's continue and close controls become visible alongside the forced dialog.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_continue).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_close).getVisibility());
        assertEquals(3, PrefUtil.getPrefInt(splash, PrefUtil.VERSION_MUST_FINISH));
    }

    @Test
    public void offlineAfterForcedUpdateAsksToRetry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A stored value of 3 plus no network makes the splash ask to retry instead of going on.
        PrefUtil.setPrefInt(app, PrefUtil.VERSION_MUST_FINISH, 3);
        network(false);
        // This row is saved now but can only be read after reconnecting, when it counts as up to
        // date.
        release(1, 1);
        LoadingActivity splash = splash();
        waitSplash();
        assertNull(next(splash));
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请连接网络后再试", dialog.getContentText());

        network(true);
        sleepPastSplash();
        // Confirming retries the version check; with the network back and the wall clock past the
        // minimum time, the signed-out splash goes to login.
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), screen(next(splash)));
    }

    @Test
    public void offlineWithoutForcedUpdateGoesOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With a stored value of 2, an offline start skips the retry dialog and goes straight on.
        PrefUtil.setPrefInt(app, PrefUtil.VERSION_MUST_FINISH, 2);
        network(false);
        LoadingActivity splash = splash();
        waitSplash();
        assertEquals(LoginActivity.class.getName(), screen(next(splash)));
    }

    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both branches report a Wi-Fi network and differ only in connected state.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The texts shown in a dialog's view, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden view is skipped before its children are walked, so its whole subtree is left
        // out.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // An empty TextView still adds a blank line here.
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
