/*
 * Tests two routes between screens. The main screen's events entry opens EventActivity, whose web
 * view loads the events site and keeps followed links inside itself. The notification, praise and
 * comment screens go back to MainActivity on the back key only when they are started with the
 * "isPush" extra.
 */
package com.oblevik.pet;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.oblevik.pet.activity.CommentActivity;
import com.oblevik.pet.activity.EventActivity;
import com.oblevik.pet.activity.NotificationActivity;
import com.oblevik.pet.activity.PraiseMeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the events page from the main screen, and screens opened from a push going back to the
 * main screen.
 */
public class EventTest extends AppTestBase {

    @Test
    public void eventsPageShowsTheEventsSite() {
        signIn("阿黄");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_main_event).performClick();
        Intent intent = next(main);
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());

        EventActivity events = start(EventActivity.class, intent);
        assertTrue(texts(events).contains("活动"));
        WebView page = (WebView) events.findViewById(R.id.wv_event);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://events.example", shadow.getLastLoadedUrl());
        // A link followed on the page opens in the same view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://events.example/dog-show"));
        assertEquals("http://events.example/dog-show", shadow.getLastLoadedUrl());
    }

    @Test
    public void screensOpenedFromAPushGoBackToMain() {
        signIn("阿黄");
        for (Class<? extends Activity> screen : java.util.Arrays.asList(
                NotificationActivity.class, PraiseMeActivity.class, CommentActivity.class)) {
            // Started as if from a push, so back must start MainActivity and finish the screen.
            Activity fromPush = start(screen, new Intent().putExtra("isPush", true));
            back(fromPush);
            assertEquals(screen.getSimpleName(), MainActivity.class.getName(),
                    next(fromPush).getComponent().getClassName());
            assertTrue(fromPush.isFinishing());

            // Started from inside the app, so back only finishes the screen and starts nothing.
            Activity fromApp = start(screen);
            back(fromApp);
            assertNull(screen.getSimpleName(), next(fromApp));
            assertTrue(fromApp.isFinishing());
        }
    }

    /**
     * Calls the activity's onKeyDown directly with a back key-down event, then idles before next
     * is checked.
     */
    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
