/*
 * Robolectric tests that drive the pet screens against the stored backend. They cover adding a pet
 * from an empty My Pets list, a visitor's view of another user's pet page with likes and the fans
 * link, an owner changing a pet's avatar, and editing then deleting a pet. The helpers save a pet
 * for a given master and pump the main looper while uploads run on other threads. They also answer
 * the avatar flow's two result requests in order (pick, then crop) and press the title bar's
 * commit icon. Each test seeds its data, opens a screen with an Intent, clicks views and then
 * checks both the shown text and the stored rows.
 */
package com.oblevik.pet;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.activity.AddPetActivity;
import com.oblevik.pet.activity.ModificationPetInfoActivity;
import com.oblevik.pet.activity.MyPets;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.activity.UserListActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.KeyUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import standin.qiniu.QiniuUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: my pets, adding, a pet's page, editing and deleting. */
public class PetsTest extends AppTestBase {

    /**
     * Saves a pet with only nickname, master and an empty feature, so species, gender, birthday
     * and avatar stay unset until a test sets them. It is package-visible because RulesTest reuses
     * it to reach the pet limit.
     */
    static PetBO pet(String nickname, AVUser master) throws Exception {
        PetBO pet = new PetBO();
        pet.setNickname(nickname);
        pet.setMaster(master);
        pet.setFeature("");
        // The save is synchronous, so the pet already exists when a screen started right after it
        // queries pets.
        pet.save();
        return pet;
    }

    /** Runs the main looper until done holds, for at most 10 s (uploads run on the SDK's threads). */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // The deadline is 10000 ms from now. The loop ends either when done holds or when time
        // runs out, and it never fails by itself, so each caller must assert the outcome
        // afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // One more pass runs callbacks posted after the last check, such as a toast that follows
        // the stored result.
        idle();
    }

    /**
     * Answers the screen's avatar requests: the picker stand-in picks a picture from Pictures
     * (request 1), then the crop hands back a "data" bitmap (request 2).
     */
    private static void pickAndCrop(Activity screen) throws Exception {
        // A four-byte file named cat.png is written into the public Pictures directory so that the
        // picker's list has an entry at position 0 to click.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        Files.write(new File(dir, "cat.png").toPath(), new byte[]{1, 2, 3, 4});
        ShadowActivity shadow = shadowOf(screen);
        // Fetching a started request consumes it, so the later call at the crop step returns the
        // crop request and not this one again.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        MultiImageSelectorActivity picker =
                Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        ViewGroup root = (ViewGroup) picker.findViewById(android.R.id.content);
        // This walks the picker's view tree and takes the first child of its first content child
        // as the picture list, so it depends on that screen's layout.
        ListView pictures = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        pictures.performItemClick(null, 0, 0);
        // The picker's own result code and intent are handed back unchanged, which makes the
        // screen go on and start the crop.
        shadow.receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(2, crop.requestCode);
        // The crop result carries a 60 by 60 bitmap under "data".
        shadow.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
    }

    private static void clickCommit(Activity screen) {
        // The right icon is searched from the decor view so it is found in the whole window, not
        // just the content view. The idle that follows lets the click's posted work run.
        screen.getWindow().getDecorView().findViewById(R.id.bar_right_icon).performClick();
        idle();
    }

    @Test
    public void addAPetFromMyPets() throws Exception {
        AVUser me = signIn("Me");
        MyPets myPets = start(MyPets.class);
        // With no pets stored for the signed-in user, My Pets shows its empty-state text and the
        // add button.
        assertTrue(texts(myPets).contains("还没有宠物，快去添加吧"));
        myPets.findViewById(R.id.btn_nopet).performClick();
        Intent next = next(myPets);
        assertEquals(AddPetActivity.class.getName(), next.getComponent().getClassName());

        AddPetActivity screen = start(AddPetActivity.class, next);
        // Committing before an avatar is set is rejected with a toast, and nothing is uploaded.
        clickCommit(screen);
        assertEquals("请设置头像", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.iv_avatar).performClick();
        pickAndCrop(screen);
        ((EditText) screen.findViewById(R.id.et_nickname)).setText("Mimi");
        ((EditText) screen.findViewById(R.id.et_pet_feature)).setText("sleeps all day");

        screen.findViewById(R.id.lay_choose_type).performClick();
        Dialog species = ShadowDialog.getLatestDialog();
        ((ListView) species.findViewById(R.id.lv_pet_species)).performItemClick(null, 1, 0);
        idle();
        assertFalse(species.isShowing());

        screen.findViewById(R.id.tv_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the dialog and then the positive button is clicked, so the screen's
        // date listener receives it.
        picker.updateDate(2020, Calendar.MARCH, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One tap on the gender icon is expected to store gender 2.
        screen.findViewById(R.id.iv_gender).performClick();
        String form = texts(screen);
        // The form must show the chosen species label, the birthday formatted as year, month and
        // day, and an age in years.
        assertTrue(form, form.contains("猫咪") && form.contains("2020年03月15日") && form.contains("岁"));

        clickCommit(screen);
        // Saving uploads the avatar on the SDK's threads, so the test waits for the screen to
        // finish instead of idling once.
        waitUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        List<PetBO> pets = AVQuery.getQuery(PetBO.class).find();
        PetBO pet = pets.get(0);
        // Five values are checked in one list: a single stored pet, its nickname, its feature,
        // species 1 and gender 2.
        assertEquals(Arrays.asList(1, "Mimi", "sleeps all day", 1, 2), Arrays.asList(pets.size(),
                pet.getNickname(), pet.getFeature(), pet.getSpecies(), pet.getGender()));
        // The birthday is stored at local midnight of the picked day.
        assertEquals(new GregorianCalendar(2020, Calendar.MARCH, 15).getTime(), pet.getBirthday());
        assertEquals(me, pet.getMaster());
        String avatar = pet.getAvatar();
        // The avatar URL must start with the base URL, then the user's userId, then
        // "-pet-avatar-". The part after the base URL must exist as a key on the upload server.
        assertTrue(avatar, avatar.startsWith(KeyUtil.qiniuBaseUrl() + me.getInt("userId") + "-pet-avatar-"));
        assertNotNull(QiniuUploadServer.get(avatar.substring(KeyUtil.qiniuBaseUrl().length())));

        // My pets reloads on the added pet (event 104).
        assertTrue(texts(myPets).contains("Mimi"));
    }

    /**
     * Bob owns two pets, each with one type 2 text feed (contentType 1). Rex's page must show only
     * Rex's feed.
     */
    @Test
    public void aPetsPageLikeDislikeAndFans() throws Exception {
        signIn("Me");
        AVUser bob = user("Bob", 0);
        PetBO rex = pet("Rex", bob);
        for (PetBO pet : new PetBO[]{rex, pet("Other", bob)}) {
            FeedBD feed = new FeedBD();
            feed.setAuthor(bob);
            feed.setPet(pet);
            feed.setType(2);
            feed.put("contentType", 1);
            feed.setContent(pet.getNickname() + " plays");
            feed.save();
        }
        // The PetBO travels as the "pet" extra. The edit and add-feed screens read it back the
        // same way.
        PetActivity screen = start(PetActivity.class, new Intent().putExtra("pet", rex));
        String shown = texts(screen);
        // "Rex\n" needs the nickname followed by a newline, so the feed text "Rex plays" alone
        // does not satisfy this check.
        assertTrue(shown, shown.contains("Rex\n") && shown.contains("Bob") && shown.contains("Rex plays"));
        // The feature is empty, so the page shows its default text. The feed was just saved, so
        // its time shows as the "just now" form checked in RulesTest.
        assertTrue(shown, shown.contains("主人真懒，也不写点什么！") && shown.contains("刚刚"));
        assertFalse(shown, shown.contains("Other plays"));
        // The signed-in user is not Rex's master, so the entry for posting a pet feed is hidden.
        assertFalse(shown, shown.contains("发布宠物动态"));

        TextView likeCount = (TextView) screen.findViewById(R.id.tv_like_it_usernumber);
        // The query is built once and counted again after each tap, so each count reflects the
        // stored Like rows at that moment.
        AVQuery<AVObject> likes = AVQuery.getQuery("Like");
        likes.whereEqualTo("pet", rex);
        // The first tap adds a Like row and sets the count to 1; the second tap removes it and
        // sets the count back to 0.
        screen.findViewById(R.id.iv_love).performClick();
        idle();
        assertEquals("1", likeCount.getText().toString());
        assertEquals(1, likes.count());
        screen.findViewById(R.id.iv_love).performClick();
        idle();
        assertEquals("0", likeCount.getText().toString());
        assertEquals(0, likes.count());

        // Tapping the like count opens the user list for this pet, passing its objectId as
        // "petId".
        likeCount.performClick();
        Intent fans = next(screen);
        assertEquals(UserListActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals(rex.getObjectId(), fans.getStringExtra("petId"));
    }

    /**
     * This is an image feed (contentType 2) with no text. The row must still show its praise count
     * of 42 as its own entry.
     */
    @Test
    public void aPetFeedWithoutTextShowsItsCounts() throws Exception {
        signIn("Me");
        AVUser bob = user("Bob", 0);
        PetBO rex = pet("Rex", bob);
        FeedBD feed = new FeedBD();
        feed.setAuthor(bob);
        feed.setPet(rex);
        feed.setType(2);
        feed.put("contentType", 2);
        feed.put("imageUrl", "http://127.0.0.1:1/none.png");
        feed.put("praiseCount", 42);
        feed.save();
        String shown = texts(start(PetActivity.class, new Intent().putExtra("pet", rex)));
        assertTrue(shown, shown.contains("42\n"));
    }

    @Test
    public void myPetsPageChangesAvatarAndAddsAFeed() throws Exception {
        AVUser me = signIn("Me");
        // Here the owner has an avatar under the upload base URL; the next test covers an owner
        // without one.
        me.put("avatar", KeyUtil.qiniuBaseUrl() + "me.png");
        me.save();
        PetBO mimi = pet("Mimi", me);
        PetActivity screen = start(PetActivity.class, new Intent().putExtra("pet", mimi));

        // On an owner's page the add-feed entry is shown and passes the same pet on to the feed
        // screen.
        screen.findViewById(R.id.lay_add_pet_trend).performClick();
        Intent addFeed = next(screen);
        assertEquals(AddFeedActivity.class.getName(), addFeed.getComponent().getClassName());
        assertEquals(mimi, addFeed.getParcelableExtra("pet"));

        screen.findViewById(R.id.iv_avatar).performClick();
        // Tapping the avatar first asks for confirmation; only the confirm button leads to the
        // picker request that pickAndCrop answers.
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        pickAndCrop(screen);
        AVQuery<PetBO> stored = AVQuery.getQuery(PetBO.class);
        // pet() never sets an avatar, so the stored avatar stays null until the upload and save
        // finish.
        waitUntil(() -> stored.find().get(0).getAvatar() != null);
        String avatar = stored.find().get(0).getAvatar();
        assertNotNull(QiniuUploadServer.get(avatar.substring(KeyUtil.qiniuBaseUrl().length())));
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOwnerWithoutAnAvatarChangesThePetsAvatar() throws Exception {
        AVUser me = signIn("Me");
        PetActivity screen = start(PetActivity.class, new Intent().putExtra("pet", pet("Mimi", me)));
        screen.findViewById(R.id.iv_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        pickAndCrop(screen);
        // No stored field is polled here. The test waits for the first toast, which reads null
        // until one is shown.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editAndDeleteAPet() throws Exception {
        AVUser me = signIn("Me");
        Date may1 = new GregorianCalendar(2019, Calendar.MAY, 1).getTime();
        PetBO tweety = pet("Tweety", me);
        // Species, gender, feature and birthday are set after the first save and stored with a
        // second save, so the edit screen has every field to show.
        tweety.setSpecies(3);
        tweety.setGender(2);
        tweety.setFeature("sings");
        tweety.setBirthday(may1);
        tweety.save();

        PetActivity page = start(PetActivity.class, new Intent().putExtra("pet", tweety));
        // Tapping the pet's name opens the edit screen with the pet.
        page.findViewById(R.id.tv_pet_name).performClick();
        Intent edit = next(page);
        assertEquals(ModificationPetInfoActivity.class.getName(), edit.getComponent().getClassName());
        ModificationPetInfoActivity screen = start(ModificationPetInfoActivity.class, edit);
        String shown = texts(screen);
        // The edit screen shows its title, the label for species 3, the feature, the birthday and
        // an age.
        assertTrue(shown, shown.contains("宠物详细") && shown.contains("鸟类") && shown.contains("sings"));
        assertTrue(shown, shown.contains("2019年05月01日") && shown.contains("岁"));
        ((EditText) screen.findViewById(R.id.et_nickname)).setText("Tweety II");
        // The edit commit is checked without waiting, so the screen must finish within this idle.
        clickCommit(screen);
        assertTrue(screen.isFinishing());
        PetBO saved = AVQuery.getQuery(PetBO.class).find().get(0);
        // Only the nickname changed, so birthday, species and gender must come back as they were
        // saved.
        assertEquals(Arrays.asList("Tweety II", may1, 3, 2), Arrays.asList(
                saved.getNickname(), saved.getBirthday(), saved.getSpecies(), saved.getGender()));
        // The pet page that is still open must show the new nickname after the edit.
        assertTrue(texts(page).contains("Tweety II\n"));

        screen = start(ModificationPetInfoActivity.class, new Intent().putExtra("pet", saved));
        // Delete acts on one click with no confirmation dialog: it shows a toast, finishes the
        // screen and leaves no stored pets.
        screen.findViewById(R.id.btn_del).performClick();
        idle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(0, AVQuery.getQuery(PetBO.class).count());
    }
}
