package com.oblevik.pet;

import android.app.Activity;
import android.content.Intent;

import com.oblevik.pet.activity.LoadingActivity;
import com.oblevik.pet.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start (README): runs the app in Robolectric from its launcher, signs in with the stand-in QQ
 * account and prints each screen it reaches. Run with `mvn -B -q test -Dtest=AppStart`.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(LoadingActivity.class, new Intent()).setup().get();
        print(screen);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent intent = next(screen);
        while (intent != null) {
            Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            idle();
            print(screen);
            if (screen instanceof LoginActivity) {
                screen.findViewById(R.id.tv_login_qq).performClick();
                idle();
            }
            intent = screen instanceof MainActivity ? null : next(screen);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.print(texts(screen));
    }
}
