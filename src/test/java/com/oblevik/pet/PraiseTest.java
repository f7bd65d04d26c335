/*
 * Praise taken from a feed row, checked in two lists: the friends tab on the main screen and a
 * pet's page. After one tap, a test expects exactly one Praise row linking the user to the feed,
 * the feed's stored praiseCount at 1, the row's count text at "1" and the praised icon. Feeds,
 * follows and fragment lookup come from MainScreenTest's helpers.
 */
package com.oblevik.pet;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.fragment.FriendFeedFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.oblevik.pet.MainScreenTest.feed;
import static com.oblevik.pet.MainScreenTest.follow;
import static com.oblevik.pet.MainScreenTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: praise from a row of a feed list (FeedAdapter on the friends' tab, PetFeedAdapter on a pet's page). */
public class PraiseTest extends AppTestBase {

    @Test
    public void praiseFromAFriendsFeedRow() throws Exception {
        // Mimi is created and posts before the current user signs in and follows her, so her feed
        // shows on the friends tab.
        AVUser mimi = user("Mimi", 0);
        FeedBD feed = feed(mimi, "sunny day", 1, false);
        AVUser me = signIn("me");
        follow(mimi);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_main_tab_friend).performClick();
        idle();
        // findViewById on the fragment's view returns the first match, so every check here is on
        // the first row.
        View row = fragment(main, FriendFeedFragment.class).getView();
        View praise = row.findViewById(R.id.lay_praise);
        assertTrue(praise.isClickable());
        assertEquals(R.drawable.icon_praise, icon(row));

        praise.performClick();
        idle();
        assertPraised(me, feed);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_praise_count)).getText().toString());
        assertEquals(R.drawable.icon_alre_praise, icon(row));
        // After praising, the button stops being clickable, so the same row cannot praise twice.
        assertFalse(row.findViewById(R.id.lay_praise).isClickable());
    }

    @Test
    public void praiseFromAPetsFeedRow() throws Exception {
        AVUser mimi = user("Mimi", 0);
        PetBO pet = new PetBO();
        pet.setNickname("Tom");
        pet.setFeature("");
        pet.setMaster(mimi);
        pet.save();
        // The helper's feed is saved, then turned into a type 2 feed for Tom and saved again so
        // that it appears on Tom's page.
        FeedBD feed = feed(mimi, "Tom sleeps", 1, false);
        feed.setType(2);
        feed.setPet(pet);
        feed.save();
        AVUser me = signIn("me");
        PetActivity page = start(PetActivity.class, new Intent().putExtra("pet", pet));
        View list = page.findViewById(R.id.pull_refresh_list);
        assertTrue(AppTestBase.texts(page).contains("Tom sleeps"));

        list.findViewById(R.id.lay_praise).performClick();
        idle();
        // On the pet page a success toast is also shown.
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        assertPraised(me, feed);
        assertEquals("1", ((TextView) list.findViewById(R.id.tv_praise_count)).getText().toString());
        assertEquals(R.drawable.icon_alre_praise, icon(list));
    }

    private static int icon(View row) {
        // Reads the resource id the praise icon's drawable was created from, so tests compare
        // icons by id.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_praise)).getDrawable()).getCreatedFromResId();
    }

    private static void assertPraised(AVUser me, FeedBD feed) throws Exception {
        // An unfiltered query is used, so a duplicate Praise row from any source would fail the
        // size check.
        List<AVObject> praises = AVQuery.getQuery("Praise").find();
        assertEquals(1, praises.size());
        assertEquals(me, praises.get(0).get("user"));
        assertEquals(feed, praises.get(0).get("feed"));
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        // The feed is read back from storage by objectId, so this checks the saved praiseCount and
        // not the local object.
        query.whereEqualTo("objectId", feed.getObjectId());
        assertEquals(1, query.find().get(0).getPraiseCount());
    }
}
