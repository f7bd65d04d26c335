/*
 * Exercises a user's page and MyActivity. Another user's page shows a nickname, a star-level icon
 * and four counters, and following or unfollowing from it must move both users' counters on the
 * server. A pets tab lists the page user's pets and opens one in PetActivity. Changing the avatar
 * is driven end to end by pickAndCrop through picker and crop results, after which the
 * UserActivity path stores an uploaded URL and the MyActivity path stores a local file URL.
 * stored() re-reads users from the server, and counts() joins the four counters into one string
 * for comparison.
 */
package com.oblevik.pet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.ConversationListStaticActivity;
import com.oblevik.pet.activity.ModificationUserInfoActivity;
import com.oblevik.pet.activity.MyActivity;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import standin.qiniu.QiniuUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: a user's page (counts, follow / unfollow, pets), my own page's avatar (Qiniu) and
 * MyActivity (avatar through AVFile, conversation list, edit link); the follow counters rule.
 */
public class UserPageTest extends AppTestBase {

    @Test
    public void othersPageShowsCountsAndFollowCountersMove() throws Exception {
        signIn("小明");
        AVUser other = user("阿花", 0);
        for (int i = 0; i < 3; i++) {
            // Three type-1 feeds and one type-2 feed give a feed counter of 4, so both types are
            // counted.
            feed(other, 1);
        }
        feed(other, 2);
        // Writes likeCount and star straight onto the user's row; star 10 maps to the level-2
        // icon.
        AVObject likes = AVObject.createWithoutData("_User", other.getObjectId());
        likes.put("likeCount", 2);
        likes.put("star", 10);
        likes.save();

        UserActivity page = userPage(other);
        assertEquals("阿花", ((TextView) page.findViewById(R.id.tv_nickname)).getText().toString());
        // the level shown is the page's user's, not mine
        ImageView level = (ImageView) page.findViewById(R.id.iv_rank);
        assertEquals(R.drawable.star2, shadowOf(level.getDrawable()).getCreatedFromResId());
        // The counters read followees, fans, liked pets and feeds; here no follows yet, 2 likes
        // and 4 feeds.
        assertEquals("0 0 2 4", counts(page));

        ImageView followImg = (ImageView) page.findViewById(R.id.iv_follow);
        // Following raises my followee count on my own page, opened with no extra, and the other
        // user's fan count on theirs.
        followImg.performClick();
        idle();
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_user_follow2, shadowOf(followImg.getDrawable()).getCreatedFromResId());
        assertEquals("1 0 0 0", counts(start(UserActivity.class)));
        assertEquals("0 1 2 4", counts(userPage(other)));

        // Unfollowing returns both counters to their earlier values.
        followImg.performClick();
        idle();
        assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0 0 0 0", counts(start(UserActivity.class)));
        assertEquals("0 0 2 4", counts(userPage(other)));
        // a page opened again knows the relation: following shows the followed icon
        followImg.performClick();
        idle();
        ImageView again = (ImageView) userPage(other).findViewById(R.id.iv_follow);
        assertEquals(R.drawable.icon_user_follow2, shadowOf(again.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void myCountsOpenTheListsWhenTheCountQueryFindsNothing() throws Exception {
        AVUser me = signIn("小明");
        // Deleting my user row makes the count query find nothing; tapping the followee area must
        // still open the list for my id.
        AVObject.createWithoutData("_User", me.getObjectId()).deleteInBackground(null);
        UserActivity page = start(UserActivity.class);
        page.findViewById(R.id.lay_att).performClick();
        assertEquals(me.getObjectId(), next(page).getStringExtra("userId"));
    }

    @Test
    public void petsTabListsPetsAndOpensOne() throws Exception {
        signIn("小明");
        AVUser other = user("阿花", 0);
        // The pet belongs to the page's user, so it shows on that user's pets tab.
        PetBO pet = new PetBO();
        pet.setNickname("旺财");
        pet.setMaster(other);
        pet.setGender(1);
        pet.save();
        UserActivity page = userPage(other);
        page.findViewById(R.id.tv_tag_pet).performClick();
        idle();
        assertTrue(texts(page), texts(page).contains("旺财"));
        ListView pets = (ListView) page.findViewById(R.id.lv_pet_list);
        pets.performItemClick(pets.getChildAt(0), 0, 0);
        Intent intent = next(page);
        assertEquals(PetActivity.class.getName(), intent.getComponent().getClassName());
        // The opened PetActivity must receive the same pet that was tapped.
        assertEquals(pet.getObjectId(), ((PetBO) intent.getParcelableExtra("pet")).getObjectId());
    }

    @Test
    public void myPageChangesTheAvatarThroughQiniu() throws Exception {
        AVUser me = signIn("小明");
        UserActivity page = start(UserActivity.class);
        pickAndCrop(page);
        String avatar = null;
        // Polls up to 200 times, 50 ms apart, for the saved avatar, idling each time so the
        // upload's callbacks can run.
        for (int i = 0; i < 200 && avatar == null; i++) {
            idle();
            Thread.sleep(50);
            avatar = stored(me).getString("avatar");
        }
        assertNotNull("no avatar saved", avatar);
        // The URL must start with the file host base followed by the user's userId and "-avatar-".
        String prefix = "http://127.0.0.1:18090/" + me.getInt("userId") + "-avatar-";
        assertTrue(avatar, avatar.startsWith(prefix));
        // The rest of the URL must name a file the upload server holds.
        assertNotNull(QiniuUploadServer.get(avatar.substring("http://127.0.0.1:18090/".length())));
        // One more idle lets the success toast, posted after saving, appear.
        idle();
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myActivityAvatarConversationsAndEditLink() throws Exception {
        AVUser me = signIn("小明");
        MyActivity page = start(MyActivity.class);
        assertEquals("小明", ((TextView) page.findViewById(R.id.tv_nickname)).getText().toString());
        pickAndCrop(page);
        idle();
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
        String avatar = stored(me).getString("avatar");
        // MyActivity stores the avatar as a file URL named after the user's objectId, and the file
        // must not be empty.
        assertTrue(avatar, avatar.startsWith("file://") && avatar.endsWith("avatar_" + me.getObjectId() + ".png"));
        assertTrue(new File(avatar.substring("file://".length())).length() > 0);

        page.findViewById(R.id.iv_chat).performClick();
        Intent intent = next(page);
        assertEquals(ConversationListStaticActivity.class.getName(), intent.getComponent().getClassName());
        // The conversation list, opened with the chat icon's intent, shows its empty-list text
        // when there are no conversations.
        assertTrue(texts(start(ConversationListStaticActivity.class, intent)).contains("暂无会话"));

        // The title bar's right icon opens the profile editor.
        page.findViewById(R.id.bar_right_icon).performClick();
        intent = next(page);
        assertEquals(ModificationUserInfoActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Taps the avatar, confirms, picks a picture in the picker and hands back the crop. */
    private static void pickAndCrop(Activity page) throws Exception {
        // Writes a 400x300 PNG into the public Pictures folder so the picker has one image to
        // list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(pictures, "cat.png"));
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Tapping the avatar shows a confirm dialog, and confirming starts the picker for a
        // result.
        page.findViewById(R.id.iv_avatar).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker runs as its own activity, and its result is handed back to the page by hand.
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent)
                .setup().get();
        idle();
        // The image list is found by position under the picker's content root.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView images = (ListView) root.getChildAt(0);
        images.performItemClick(images.getChildAt(0), 0, 0);
        shadowOf(page).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Once the picked image is received, the page asks for a crop; the test answers with a
        // 300x300 bitmap in the "data" extra.
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Intent cropped = new Intent();
        cropped.putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        idle();
    }

    /** The user's page as a list row opens it: with the user as the list fetched it. */
    private static UserActivity userPage(AVUser user) throws Exception {
        // The user is re-fetched first, so the extra holds the user as a list query returns it.
        return start(UserActivity.class, new Intent().putExtra("user", stored(user)));
    }

    /** 关注, 粉丝, 喜欢的宠物, 动态 as the page shows them. */
    private static String counts(Activity page) {
        // The order is followees, fans, liked pets, feeds, matching the expected strings in the
        // tests.
        return text(page, R.id.centre_tv_attcount) + " " + text(page, R.id.centre_tv_fanscount) + " "
                + text(page, R.id.tv_like_count) + " " + text(page, R.id.tv_feed_count);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void feed(AVUser author, int type) throws Exception {
        FeedBD feed = new FeedBD();
        feed.setAuthor(author);
        feed.setType(type);
        feed.setContent("动态");
        feed.save();
    }

    private static AVUser stored(AVUser user) throws Exception {
        AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
        query.whereEqualTo("objectId", user.getObjectId());
        // get(0) throws if the user no longer exists on the server.
        return query.find().get(0);
    }
}
