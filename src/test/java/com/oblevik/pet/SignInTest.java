/*
 * Tests QQ and Weibo sign-in through the login screen. The platform account to return is set
 * first, then the matching button is clicked. A new account is stored with the platform's
 * nickname, avatar and gender, and becomes the current user. An account whose authData already
 * holds the id keeps its own profile. Every path opens the main screen, and each lookup must find
 * exactly one stored user, so no duplicate is made.
 */
package com.oblevik.pet;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.LoginActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: sign in with QQ or Weibo. A new account takes its profile from the platform; an existing
 * one keeps its own.
 */
public class SignInTest extends AppTestBase {

    @Test
    public void newQQAccountTakesQQProfile() throws Exception {
        // Gender "女" from QQ is expected to store as 2.
        Tencent.setStandInAccount("QQ0001", "小白", "http://qlogo.example/xiaobai", "女");
        LoginActivity login = signInWith(R.id.tv_login_qq);

        AVUser user = stored("authData.qq.openid", "QQ0001");
        assertEquals("小白", user.getString("nickname"));
        assertEquals("http://qlogo.example/xiaobai", user.getString("avatar"));
        assertEquals(2, user.getInt("gender"));
        assertEquals(user.getObjectId(), AVUser.getCurrentUser().getObjectId());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void newWeiboAccountTakesWeiboProfile() throws Exception {
        // Gender "m" from Weibo is expected to store as 1.
        SsoHandler.setStandInAccount("1987654321", "微博阿花", "http://sinaimg.example/ahua", "m");
        LoginActivity login = signInWith(R.id.tv_login_weibo);

        AVUser user = stored("authData.weibo.uid", "1987654321");
        assertEquals("微博阿花", user.getString("nickname"));
        assertEquals("http://sinaimg.example/ahua", user.getString("avatar"));
        assertEquals(1, user.getInt("gender"));
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void existingQQAccountKeepsItsProfile() throws Exception {
        // This authData map has the same shape a QQ sign-in stores, so the existing user is found
        // by authData.qq.openid.
        Map<String, Object> qq = new HashMap<String, Object>();
        qq.put("openid", "QQ0002");
        qq.put("access_token", "OLD");
        Map<String, Object> authData = new HashMap<String, Object>();
        authData.put("qq", qq);
        AVUser old = user("老王", 0);
        old.put("avatar", "http://qiniu.example/laowang");
        old.put("authData", authData);
        old.save();
        Tencent.setStandInAccount("QQ0002", "QQ新名字", "http://qlogo.example/new", "女");

        LoginActivity login = signInWith(R.id.tv_login_qq);

        AVUser user = stored("authData.qq.openid", "QQ0002");
        assertEquals(old.getObjectId(), user.getObjectId());
        assertEquals("老王", user.getString("nickname"));
        assertEquals("http://qiniu.example/laowang", user.getString("avatar"));
        // The kept gender is 1, not the 2 that QQ's "女" would give, which shows that the platform
        // profile was ignored.
        assertEquals(1, user.getInt("gender"));
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    private static LoginActivity signInWith(int button) {
        // Clicking the button and idling once is enough for the whole login to finish, so the
        // checks can follow at once.
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(button).performClick();
        idle();
        return login;
    }

    /** The one stored user whose authData holds that id. */
    private static AVUser stored(String key, String id) throws Exception {
        // A dotted key such as "authData.qq.openid" queries a field nested inside authData.
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.whereEqualTo(key, id);
        List<AVUser> users = query.find();
        // Exactly one match is required, so a second account made for the same platform id fails
        // here.
        assertEquals(1, users.size());
        return users.get(0);
    }
}
