/*
 * Tests for the settings screen: its shown version, the about page, logging out, the version check
 * against stored VersionInfo rows, and the feedback form with its minimum length. The version
 * helper stores a row that the check reads, and each test signs in first.
 */
package com.oblevik.pet;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.AboutActivity;
import com.oblevik.pet.activity.FeedBackActivity;
import com.oblevik.pet.activity.LoginActivity;
import com.oblevik.pet.activity.SetActivity;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 14: settings, about, the version check and feedback. */
public class SettingsTest extends AppTestBase {

    /**
     * Stores one VersionInfo row for the "official" channel with the given code and name and a
     * fixed apk URL.
     */
    private static void version(int versionCode, String versionName) throws Exception {
        AVObject info = new AVObject("VersionInfo");
        info.put("channel", "official");
        info.put("versionCode", versionCode);
        info.put("versionName", versionName);
        info.put("apkUrl", "http://127.0.0.1/pet.apk");
        info.save();
    }

    @Test
    public void aboutAndLogOut() {
        signIn("Me");
        SetActivity screen = start(SetActivity.class);
        // Settings and About both show the app's version name 1.0.
        assertTrue(texts(screen).contains("1.0"));

        screen.findViewById(R.id.lay_about).performClick();
        Intent about = next(screen);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(texts(start(AboutActivity.class, about)).contains("版本： 1.0"));

        // Logging out clears the current user at once and opens login with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        screen.findViewById(R.id.lay_logout).performClick();
        assertNull(AVUser.getCurrentUser());
        Intent login = next(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void checkVersion() throws Exception {
        signIn("Me");
        // The stored versionCode 1 is the installed version, so the check only shows a toast and
        // no dialog.
        version(1, "1.0");
        SetActivity screen = start(SetActivity.class);
        screen.findViewById(R.id.lay_check_version).performClick();
        idle();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // A second row with versionCode 2 is stored; the check must then offer 2.0 in an update
        // dialog naming both versions.
        version(2, "2.0");
        screen.findViewById(R.id.lay_check_version).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateVersionDialog && dialog.isShowing());
        TextView versions = (TextView) dialog.findViewById(R.id.tv_last_version);
        assertEquals("当前版本 1.0 升级到 2.0", versions.getText().toString());
    }

    @Test
    public void feedbackOfEightCharactersOrMore() throws Exception {
        AVUser me = signIn("Me");
        FeedBackActivity screen = start(FeedBackActivity.class);
        EditText text = (EditText) screen.findViewById(R.id.et_feedback);
        // Seven characters are rejected with a toast, and no Feedback row is stored.
        text.setText("1234567");
        screen.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("反馈内容不能小于8个字", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AVQuery.getQuery("Feedback").count());

        text.setText("12345678");
        // The bug radio button is expected to store type 2.
        screen.findViewById(R.id.rb_bug).performClick();
        screen.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("提交成功，感谢您的支持", ShadowToast.getTextOfLatestToast());
        // After a successful submit the text field is cleared.
        assertEquals("", text.getText().toString());
        AVQuery<AVObject> query = AVQuery.getQuery("Feedback");
        // include("user") fetches the pointed-to user so that it can be compared with the
        // signed-in one.
        query.include("user");
        List<AVObject> rows = query.find();
        assertEquals(1, rows.size());
        assertEquals("12345678", rows.get(0).getString("content"));
        assertEquals(2, rows.get(0).getInt("type"));
        assertEquals(me, rows.get(0).get("user"));
    }
}
