/*
 * Drives ModificationUserInfoActivity from the test base. Each test signs a user in, starts the
 * screen and clicks its views. It then lets pending work run with idle. Last, it checks the latest
 * toast, view texts, whether the screen is finishing, and the _User row read back by objectId. The
 * QQ and Weibo tests expect the bound openid or uid to be the first argument given to
 * setStandInAccount. The refusal test stores those same ids on other users first.
 */
package com.oblevik.pet;

import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.ModificationUserInfoActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 11: the account screen (nickname and gender, exp and login days, bind and unbind QQ / Weibo,
 * medals), with its rules: an empty nickname, an account already bound to another user.
 */
public class AccountTest extends AppTestBase {

    @Test
    public void savesNicknameAndGender() throws Exception {
        AVUser me = signIn("小明");
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);
        ((EditText) screen.findViewById(R.id.et_nickname)).setText(" 大明 ");
        // For a newly signed-in user, a single tap is expected to save gender 2.
        // womanFirstTapOnGenderGivesMan expects 1 when the user starts from 2.
        screen.findViewById(R.id.iv_gender).performClick();
        screen.findViewById(R.id.bar_right_icon).performClick();
        idle();
        AVUser stored = stored(me);
        assertEquals("大明", stored.getString("nickname"));
        assertEquals(2, stored.getInt("gender"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyNicknameIsRefused() throws Exception {
        AVUser me = signIn("小明");
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);
        ((EditText) screen.findViewById(R.id.et_nickname)).setText("  ");
        screen.findViewById(R.id.bar_right_icon).performClick();
        idle();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", stored(me).getString("nickname"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void showsExpLoginDaysAndMedals() throws Exception {
        AVUser me = signIn("小明");
        // exp and continuousLoginDay are written through a separate object that points at the same
        // _User row, not through me.
        AVObject row = AVObject.createWithoutData("_User", me.getObjectId());
        row.put("exp", 120);
        row.put("continuousLoginDay", 5);
        row.save();
        medal(me, "爱心勋章");
        medal(me, "摄影达人");
        // A medal owned by another user checks that only the signed-in user's medals are listed.
        medal(user("阿花", 0), "阿花的勋章");
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);
        assertEquals("120", text(screen, R.id.tv_exp));
        assertEquals("5天", text(screen, R.id.tv_login_day_count));
        String shown = texts(screen);
        // shown is also the assertion message, so a failure prints what the screen showed.
        assertTrue(shown, shown.contains("爱心勋章") && shown.contains("摄影达人") && !shown.contains("阿花的勋章"));
    }

    @Test
    public void bindsAndUnbindsQq() throws Exception {
        AVUser me = signIn("小明");
        Tencent.setStandInAccount("QQOPENID0001", "QQ小明", "http://127.0.0.1/qq/avatar", "男");
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);
        screen.findViewById(R.id.tv_bind_qq).performClick();
        idle();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // A successful bind finishes the screen, so the test starts a new one below to see the
        // bound label.
        assertTrue(screen.isFinishing());
        assertEquals("QQOPENID0001", authData(stored(me), "qq").get("openid"));

        screen = start(ModificationUserInfoActivity.class);
        assertEquals("已绑定", text(screen, R.id.tv_bind_qq));
        screen.findViewById(R.id.tv_bind_qq).performClick();
        // Unbinding goes through a confirm dialog; the test presses its confirm_button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
        assertEquals("绑定", text(screen, R.id.tv_bind_qq));
        assertNull(authData(stored(me), "qq"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After unbinding, the screen stays open, and a second tap binds the same QQ account
        // again.
        screen.findViewById(R.id.tv_bind_qq).performClick();
        idle();
        assertEquals("QQOPENID0001", authData(stored(me), "qq").get("openid"));
    }

    @Test
    public void womanFirstTapOnGenderGivesMan() throws Exception {
        AVUser me = signIn("小红");
        // Set only on the in-memory user, never saved; the screen is still expected to start from
        // 2.
        me.put("gender", 2);
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);
        screen.findViewById(R.id.iv_gender).performClick();
        screen.findViewById(R.id.bar_right_icon).performClick();
        idle();
        assertEquals(1, stored(me).getInt("gender"));
    }

    @Test
    public void bindsAndUnbindsWeibo() throws Exception {
        AVUser me = signIn("小明");
        SsoHandler.setStandInAccount("5830000001", "微博小明", "http://127.0.0.1/weibo/avatar", "m");
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);
        screen.findViewById(R.id.tv_bind_weibo).performClick();
        idle();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Weibo's id is stored under uid, while QQ's id is stored under openid.
        assertEquals("5830000001", authData(stored(me), "weibo").get("uid"));

        screen = start(ModificationUserInfoActivity.class);
        assertEquals("已绑定", text(screen, R.id.tv_bind_weibo));
        screen.findViewById(R.id.tv_bind_weibo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
        assertEquals("绑定", text(screen, R.id.tv_bind_weibo));
        assertNull(authData(stored(me), "weibo"));
    }

    @Test
    public void accountBoundToAnotherUserIsRefused() throws Exception {
        AVUser other = user("阿花", 0);
        // Marks this QQ openid as already bound to another user before signIn.
        other.put("authData", platform("qq", "openid", "QQOPENID0002"));
        other.save();
        AVUser other2 = user("阿草", 0);
        other2.put("authData", platform("weibo", "uid", "5830000002"));
        other2.save();
        AVUser me = signIn("小明");
        Tencent.setStandInAccount("QQOPENID0002", "QQ阿花", "http://127.0.0.1/qq/avatar", "女");
        SsoHandler.setStandInAccount("5830000002", "微博阿草", "http://127.0.0.1/weibo/avatar", "f");
        ModificationUserInfoActivity screen = start(ModificationUserInfoActivity.class);

        screen.findViewById(R.id.tv_bind_qq).performClick();
        idle();
        assertEquals("该帐号已绑定过，不能重复绑定", ShadowToast.getTextOfLatestToast());
        // Without the reset, the Weibo assertion could pass on the toast left over from the QQ
        // attempt.
        ShadowToast.reset();
        screen.findViewById(R.id.tv_bind_weibo).performClick();
        idle();
        assertEquals("该帐号已绑定过，不能重复绑定", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Neither refused bind may write any authData for the signed-in user.
        assertNull(stored(me).get("authData"));
    }

    private static void medal(AVUser owner, String name) throws Exception {
        AVObject medal = new AVObject("UserMedal");
        medal.put("userId", owner.getObjectId());
        medal.put("name", name);
        medal.save();
    }

    /**
     * For example, platform("qq", "openid", "QQOPENID0002") gives {qq={openid=QQOPENID0002,
     * access_token=token-QQOPENID0002}}, the nested shape that authData reads back.
     */
    private static Map<String, Object> platform(String platform, String idKey, String id) {
        Map<String, Object> entry = new HashMap<>();
        entry.put(idKey, id);
        entry.put("access_token", "token-" + id);
        Map<String, Object> authData = new HashMap<>();
        authData.put(platform, entry);
        return authData;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> authData(AVUser user, String platform) {
        Map<String, Object> authData = (Map<String, Object>) user.get("authData");
        // Null both when the user has no authData and when the platform entry is absent, so
        // assertNull covers both cases.
        return authData == null ? null : (Map<String, Object>) authData.get(platform);
    }

    private static String text(ModificationUserInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AVUser stored(AVUser user) throws Exception {
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.whereEqualTo("objectId", user.getObjectId());
        // Reads the row fresh, so the assertions see what was saved rather than fields only put on
        // the local object. If no row matches, get(0) throws.
        return query.find().get(0);
    }
}
