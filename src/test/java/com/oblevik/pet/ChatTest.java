/*
 * Covers the chat paths: UserActivity's chat button builds a conversation URI that the manifest
 * resolves to ConversationActivity. The main screen's two public service entries open their
 * screens. RongIM user info lookups read nickname and avatar from the backend. Messages received
 * on another thread raise the main screen's unread badge. The @Before rebuilds RongCloudEvent with
 * this test's application before each test. The unread count is kept in the BADGE_IM preference,
 * which the conversation screen clears and the receive path raises.
 */
package com.oblevik.pet;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.ConversationActivity;
import com.oblevik.pet.activity.PublicServiceActivity;
import com.oblevik.pet.activity.PublicServiceInfoActivity;
import com.oblevik.pet.activity.PublicServiceSearchActivity;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.listener.RongCloudEvent;
import com.oblevik.pet.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: a private chat opened from a user's page, the public service screens, and RongCloudEvent
 * (user info from LeanCloud, the unread count and event 202 on a received message).
 */
public class ChatTest extends AppTestBase {

    /**
     * Robolectric makes a new application for each test but keeps static fields, and RongCloudEvent
     * keeps the context it was first given (an earlier test's application). Starts it again with
     * this test's application, as PetApplication does in a new process.
     */
    @Before
    public void startRongCloudEvent() throws Exception {
        Field instance = RongCloudEvent.class.getDeclaredField("mRongCloudInstance");
        instance.setAccessible(true);
        // Clearing the static singleton lets init below build a new one instead of returning the
        // old instance.
        instance.set(null, null);
        RongCloudEvent.init(RuntimeEnvironment.getApplication());
        RongCloudEvent.getInstance().setOtherListener();
    }

    @Test
    public void chatButtonOpensThePrivateConversation() throws Exception {
        signIn("小明");
        AVUser other = user("阿花", 0);
        // The badge starts at 3, so reading 0 after the conversation opens shows that opening it
        // clears the count.
        PrefUtil.setPrefInt(RuntimeEnvironment.getApplication(), PrefUtil.BADGE_IM, 3);
        UserActivity page = start(UserActivity.class, new Intent().putExtra("user", other));
        page.findViewById(R.id.iv_chat).performClick();
        Intent intent = next(page);
        Uri uri = intent.getData();
        assertEquals("/conversation/private", uri.getPath());
        assertEquals(other.getObjectId(), uri.getQueryParameter("targetId"));
        assertEquals("阿花", uri.getQueryParameter("title"));

        // The intent names no class, so it is resolved through the package manager to prove a
        // manifest filter matches the URI; the class name is then set so the screen can be built.
        ResolveInfo target = page.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ConversationActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ConversationActivity chat = start(ConversationActivity.class, intent);
        assertTrue(texts(chat), texts(chat).contains("聊天中"));
        assertEquals(0, PrefUtil.getPrefInt(chat, PrefUtil.BADGE_IM));
    }

    @Test
    public void publicServiceScreens() {
        signIn("小明");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_main_public_service).performClick();
        Intent intent = next(main);
        assertEquals(PublicServiceActivity.class.getName(), intent.getComponent().getClassName());
        PublicServiceActivity list = start(PublicServiceActivity.class, intent);
        // The add item of the action bar must lead to the search screen.
        shadowOf(list).clickMenuItem(R.id.action_bar_add);
        assertEquals(PublicServiceSearchActivity.class.getName(), next(list).getComponent().getClassName());
        start(PublicServiceSearchActivity.class);

        main.findViewById(R.id.tv_main_public_info).performClick();
        intent = next(main);
        assertEquals(PublicServiceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(texts(start(PublicServiceInfoActivity.class, intent)).contains("详细"));
    }

    @Test
    public void userInfoComesFromTheStore() throws Exception {
        signIn("小明");
        AVUser other = user("阿花", 0);
        // One user has an avatar and the other has none, so both the stored address and the
        // default avatar are checked.
        other.put("avatar", "http://127.0.0.1:18090/ahua.png");
        other.save();
        AVUser plain = user("阿草", 0);
        UserInfo info = RongIM.getInstance().getUserInfo(other.getObjectId());
        assertEquals("阿花", info.getName());
        assertEquals("http://127.0.0.1:18090/ahua.png", info.getPortraitUri().toString());
        info = RongIM.getInstance().getUserInfo(plain.getObjectId());
        assertEquals("阿草", info.getName());
        assertEquals(RongCloudEvent.defaultAvatar, info.getPortraitUri().toString());
        assertEquals("改用户不存在", RongIM.getInstance().getUserInfo("000000000000000000000000").getName());
    }

    @Test
    public void receivedMessageRaisesTheUnreadBadge() throws Exception {
        signIn("小明");
        final AVUser other = user("阿花", 0);
        MainActivity main = start(MainActivity.class);
        TextView badge = (TextView) main.findViewById(R.id.tv_main_badge_im);
        // The badge is hidden while the unread count is zero.
        assertEquals(View.GONE, badge.getVisibility());
        // the IM hands received messages over on its own thread
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message(other.getObjectId(), other.getObjectId(), "你好");
                // Two deliveries of the same message should count twice, giving the "2" asserted
                // below.
                RongIM.getInstance().getRongIMClient().deliverReceivedMessage(message, 0);
                RongIM.getInstance().getRongIMClient().deliverReceivedMessage(message, 0);
            }
        });
        receiver.start();
        // join makes sure both deliveries are done before idle runs what they posted to the main
        // looper.
        receiver.join();
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals(2, PrefUtil.getPrefInt(main, PrefUtil.BADGE_IM));
    }
}
