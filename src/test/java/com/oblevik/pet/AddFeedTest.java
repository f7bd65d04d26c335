/*
 * Drives AddFeedActivity against the local backend and checks the Feed row it saves for a text
 * post to the user's own feed, a picture post to a pet's feed and a recorded video post. It also
 * checks the toasts shown when content or a target is missing. Each test types or attaches
 * content, picks lay_my_feed or lay_pet_feed as the target, clicks btn_send, then reads the stored
 * feed back through onlyFeed or awaitFeed. For picture and video posts, the bytes that reached
 * QiniuUploadServer are fetched by stripping the known URL prefix from the saved address. Backend
 * callbacks arrive on the main looper, so nothing is saved or shown until idle runs.
 */
package com.oblevik.pet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.duanqu.qupai.sdk.android.QupaiRecordActivity;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.ui.dialog.PetListDialog;
import com.oblevik.pet.ui.dialog.StarDialog;
import com.oblevik.pet.utils.KeyUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import standin.qiniu.QiniuUploadServer;

import static com.oblevik.pet.MainScreenTest.findList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: posting a feed (text, picture, video; mine or a pet's), its checks and the star it earns. */
public class AddFeedTest extends AppTestBase {

    @Test
    public void textToMyFeedIsSavedAndEarnsAStarAndTheStarDialog() throws Exception {
        AVUser me = signIn("me");
        // Starting at 1 star means one post should leave exactly 2, which both the star assertion
        // and the StarDialog check below depend on.
        me.put("star", 1);
        me.save();
        // The main screen is started first so it is alive when the post completes and can show the
        // star dialog that the end of the test looks for.
        start(MainActivity.class);
        AddFeedActivity add = start(AddFeedActivity.class);

        type(add, "hello world");
        add.findViewById(R.id.lay_my_feed).performClick();
        add.findViewById(R.id.btn_send).performClick();
        // Until the looper runs, the save callback has not fired, so there is no feed, toast or
        // finish yet.
        idle();

        FeedBD feed = onlyFeed();
        assertEquals("hello world", feed.getContent());
        // Type 1 is a post to the author's own feed and 2 a pet's feed; contentType 1 is text,
        // while the picture and video tests expect 2 and 3.
        assertEquals(1, feed.getType());
        assertEquals(1, feed.getInt("contentType"));
        assertEquals(me, feed.getAuthor());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // The user is read back from the backend by objectId, so the count checked is the stored
        // one, not the local object's.
        assertEquals(2, stored(me).getInt("star"));
        // 2 is one short of the first level, so the main screen shows the star dialog (event 301).
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StarDialog);
        assertTrue(textsIn(dialog.getWindow().getDecorView()).contains("再发表一条动态就能点亮星星啦!"));
    }

    @Test
    public void pictureToAPetsFeedIsUploadedThenSaved() throws Exception {
        AVUser me = signIn("me");
        PetBO pet = new PetBO();
        pet.setNickname("Tom");
        pet.setMaster(me);
        pet.save();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A 40×30 PNG in the public pictures folder gives the image picker at least one entry,
        // which pickFirst asserts before tapping it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "cat.png"));
        AddFeedActivity add = start(AddFeedActivity.class);

        add.findViewById(R.id.iv_add_picture_feed).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // The picker is started with the exact intent AddFeedActivity asked for, and its result
        // intent is handed back through receiveResult to complete the round trip.
        MultiImageSelectorActivity picker = start(MultiImageSelectorActivity.class, pick.intent);
        pickFirst(picker);
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        add.findViewById(R.id.lay_pet_feed).performClick();
        idle();
        Dialog petList = ShadowDialog.getLatestDialog();
        assertTrue(petList instanceof PetListDialog);
        ListView pets = (ListView) petList.findViewById(R.id.lv_pet_list);
        // Tom is the user's only pet, so row 0 selects him and his name must appear in
        // tv_pet_feed.
        pets.performItemClick(null, 0, 0);
        assertEquals("Tom", ((TextView) add.findViewById(R.id.tv_pet_feed)).getText().toString());

        add.findViewById(R.id.btn_send).performClick();
        // Sending a picture uploads before saving, so the row is polled for rather than read after
        // a single idle.
        FeedBD feed = awaitFeed();
        assertEquals(2, feed.getType());
        assertEquals(2, feed.getInt("contentType"));
        assertEquals(pet, feed.getPet());
        String url = feed.getString("imageUrl");
        assertTrue(url, url.startsWith(KeyUtil.qiniuBaseUrl()));
        // The storage key is the saved URL with the upload base URL removed.
        byte[] uploaded = QiniuUploadServer.get(url.substring(KeyUtil.qiniuBaseUrl().length()));
        assertNotNull(uploaded);
        // 0x89 is the first byte of the PNG file signature.
        assertEquals((byte) 0x89, uploaded[0]); // a PNG
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoToMyFeedIsRecordedUploadedThenSaved() throws Exception {
        signIn("me");
        AddFeedActivity add = start(AddFeedActivity.class);

        add.findViewById(R.id.iv_add_video_feed).performClick();
        ShadowActivity.IntentForResult record = shadowOf(add).getNextStartedActivityForResult();
        // The video button must ask for QupaiRecordActivity, and its result intent is what feeds
        // duration and file to the post.
        assertEquals(QupaiRecordActivity.class.getName(), record.intent.getComponent().getClassName());
        QupaiRecordActivity camera = start(QupaiRecordActivity.class, record.intent);
        shadowOf(add).receiveResult(record.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        add.findViewById(R.id.lay_my_feed).performClick();

        add.findViewById(R.id.btn_send).performClick();
        FeedBD feed = awaitFeed();
        assertEquals(1, feed.getType());
        assertEquals(3, feed.getInt("contentType"));
        assertEquals(8000, feed.getLong("videoDuration"));
        String video = feed.getString("videoUrl");
        String prefix = "http://" + KeyUtil.qupaiDomain() + "/";
        assertTrue(video, video.startsWith(prefix) && video.contains(".mp4?token="));
        // The key sits between the domain prefix and the query string, so the token after '?' is
        // cut off.
        byte[] uploaded = QiniuUploadServer.get(video.substring(prefix.length(), video.indexOf('?')));
        assertNotNull(uploaded);
        // In an MP4 file, bytes 4 to 7 hold the first box type, "ftyp".
        assertArrayEquals("ftyp".getBytes(), java.util.Arrays.copyOfRange(uploaded, 4, 8));
        // The video's image URL also carries a token, like the video URL.
        assertTrue(feed.getString("imageUrl").contains(".jpg?token="));
    }

    @Test
    public void sendingShowsWhatIsMissing() throws Exception {
        signIn("me");
        AddFeedActivity add = start(AddFeedActivity.class);

        add.findViewById(R.id.btn_send).performClick();
        // With empty content, the check toasts at once, before any backend call, so no idle is
        // needed here.
        assertEquals("请添加内容", ShadowToast.getTextOfLatestToast());

        type(add, "no target yet");
        add.findViewById(R.id.btn_send).performClick();
        idle();
        // With text but no target chosen, send is refused, and the next two checks confirm nothing
        // was saved and the screen stayed open.
        assertEquals("请选择发布对象", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AVQuery.getQuery("Feed").count());
        assertFalse(add.isFinishing());
    }

    // --- helpers

    private static void type(Activity add, String text) {
        ((EditText) add.findViewById(R.id.et_trendContent)).setText(text);
    }

    private static void pickFirst(MultiImageSelectorActivity picker) {
        // findList searches the picker's view tree for its ListView.
        ListView list = findList(picker.getWindow().getDecorView());
        assertTrue(list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
    }

    private static FeedBD onlyFeed() throws Exception {
        List<FeedBD> feeds = AVQuery.getQuery(FeedBD.class).include("pet").find();
        // Exactly one feed is expected, so a duplicate save or a missing one fails here.
        assertEquals(1, feeds.size());
        return feeds.get(0);
    }

    /** Waits (at most 10 s) for the upload threads, then for the saved feed. */
    private static FeedBD awaitFeed() throws Exception {
        // Polls at most 200 times with a 50 ms sleep, about 10 s, and stops as soon as one Feed
        // row exists.
        for (int i = 0; i < 200 && AVQuery.getQuery("Feed").count() == 0; i++) {
            idle();
            Thread.sleep(50);
        }
        // A last idle lets the save callback's toast and finish run; if nothing was ever saved,
        // onlyFeed fails on a size of 0.
        idle();
        return onlyFeed();
    }

    private static AVObject stored(AVUser user) throws Exception {
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.whereEqualTo("objectId", user.getObjectId());
        // get(0) throws if no user with this objectId is stored.
        return query.find().get(0);
    }
}
