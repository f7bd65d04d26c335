package com.oblevik.pet;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LocalBackend;
import com.oblevik.pet.utils.KeyUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.qiniu.QiniuUploadServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: an empty backend, the Qiniu upload stand-in, users, screens and their
 * visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetBackend() {
        LocalBackend.reset();
        // The app's in-process broadcasts start with no receivers left by an earlier test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        QiniuUploadServer.start(KeyUtil.QINIU_PORT);
    }

    protected static AVUser user(String nickname, int userId) {
        AVUser user = new AVUser();
        user.put("nickname", nickname);
        user.put("gender", 1);
        if (userId > 0) {
            user.put("userId", userId);
        }
        try {
            user.save();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return user;
    }

    protected static AVUser signIn(String nickname) {
        AVUser user = user(nickname, 0);
        AVUser.changeCurrentUser(user, true);
        return user;
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    /** Runs what is posted to the main looper (the backend's callbacks), and timers due soon. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts a person sees on the screen, one per line. */
    public static String texts(Activity activity) {
        return textsIn(activity.getWindow().getDecorView());
    }

    /** The texts shown under view, one per line. */
    protected static String textsIn(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
