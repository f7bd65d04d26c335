/*
 * Checks the list screens. UserListActivity shows followees, followers or a pet's fans depending
 * on its extras and titles itself to match. PetListActivity shows the pets a user liked,
 * FeedActivity one author's feeds, and UserHotActivity users ordered by exp. RecommendActivity has
 * a per-row follow button that must follow the bound user when rows are reused, and SeekActivity
 * searches by nickname. Data is set up by saving rows and by calling the app's cloud functions
 * while the current user is swapped, and each screen's text is then matched.
 */
package com.oblevik.pet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.activity.FeedActivity;
import com.oblevik.pet.activity.PetActivity;
import com.oblevik.pet.activity.PetListActivity;
import com.oblevik.pet.activity.RecommendActivity;
import com.oblevik.pet.activity.SeekActivity;
import com.oblevik.pet.activity.UserHotActivity;
import com.oblevik.pet.activity.UserListActivity;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 12: the user and pet lists. */
public class UserListsTest extends AppTestBase {

    /** Makes the signed-in user follow target through the app's cloud function. */
    private static void follow(AVUser target) {
        // No callback is passed; the later assertions on the list screens are what show the follow
        // took effect.
        AVCloud.callFunctionInBackground("followUser",
                Collections.singletonMap("userId", target.getObjectId()), null);
    }

    static String title(Activity screen) {
        // The title is looked up from the decor view, so the screen's whole window is searched.
        return ((TextView) screen.getWindow().getDecorView().findViewById(R.id.bar_title)).getText().toString();
    }

    private static Intent extra(String key, String value) {
        // Returns a bare Intent carrying the extra; callers chain further putExtra calls onto it.
        return new Intent().putExtra(key, value);
    }

    @Test
    public void followeesAndFollowersWithTheirTitles() {
        AVUser me = signIn("Me");
        AVUser bob = user("Bob", 0);
        AVUser carol = user("Carol", 0);
        follow(bob);
        // Carol is made the current user so her follow targets Me, and Me is switched back so the
        // screens are viewed as Me. Me's followees are then only Bob and Me's followers only
        // Carol.
        AVUser.changeCurrentUser(carol, true);
        follow(me);
        AVUser.changeCurrentUser(me, true);

        UserListActivity screen = start(UserListActivity.class,
                extra("userId", me.getObjectId()).putExtra("relationType", "followee"));
        assertEquals("关注", title(screen));
        String followees = texts(screen);
        assertTrue(followees, followees.contains("Bob"));
        assertFalse(followees, followees.contains("Carol"));

        screen = start(UserListActivity.class,
                extra("userId", me.getObjectId()).putExtra("relationType", "follower"));
        assertEquals("粉丝", title(screen));
        String followers = texts(screen);
        assertTrue(followers, followers.contains("Carol"));
        assertFalse(followers, followers.contains("Bob"));
    }

    @Test
    public void petFansAndLikedPets() throws Exception {
        AVUser me = signIn("Me");
        AVUser bob = user("Bob", 0);
        PetBO mimi = PetsTest.pet("Mimi", bob);
        PetBO rex = PetsTest.pet("Rex", bob);
        // Me likes Mimi, and Bob, as current user, likes Rex, so Mimi's only fan is Me and Me has
        // liked only Mimi.
        AVCloud.callFunctionInBackground("likeIt", Collections.singletonMap("petId", mimi.getObjectId()), null);
        AVUser.changeCurrentUser(bob, true);
        AVCloud.callFunctionInBackground("likeIt", Collections.singletonMap("petId", rex.getObjectId()), null);
        AVUser.changeCurrentUser(me, true);

        // With only a petId, the screen lists that pet's fans under the matching title.
        UserListActivity fansScreen = start(UserListActivity.class, extra("petId", mimi.getObjectId()));
        assertEquals("喜欢TA的人", title(fansScreen));
        String fans = texts(fansScreen);
        assertTrue(fans, fans.contains("Me"));
        assertFalse(fans, fans.contains("Bob"));

        PetListActivity liked = start(PetListActivity.class, extra("objectId", me.getObjectId()));
        String shown = texts(liked);
        assertTrue(shown, shown.contains("Mimi"));
        assertFalse(shown, shown.contains("Rex"));
        ListView list = (ListView) liked.findViewById(R.id.lv_popularity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = next(liked);
        assertEquals(PetActivity.class.getName(), next.getComponent().getClassName());
        PetBO opened = next.getParcelableExtra("pet");
        // The opened pet carries its master's fields, so the nickname is readable without another
        // query.
        assertEquals("Bob", opened.getMaster().getString("nickname"));
    }

    @Test
    public void aUsersFeeds() throws Exception {
        signIn("Me");
        AVUser bob = user("Bob", 0);
        AVUser carol = user("Carol", 0);
        for (AVUser author : new AVUser[]{bob, carol}) {
            FeedBD feed = new FeedBD();
            feed.setAuthor(author);
            feed.setContent("feed of " + author.getString("nickname"));
            feed.setType(1);
            // Both feeds share type and contentType, so only the author filter can tell them
            // apart.
            feed.put("contentType", 1);
            feed.save();
        }
        String shown = texts(start(FeedActivity.class, extra("objectId", bob.getObjectId())));
        assertTrue(shown, shown.contains("feed of Bob"));
        assertFalse(shown, shown.contains("feed of Carol"));
    }

    @Test
    public void hotUsersByExp() throws Exception {
        signIn("Me");
        AVUser low = user("Low", 0);
        low.put("exp", 5);
        low.save();
        AVUser high = user("High", 0);
        high.put("exp", 50);
        high.save();
        UserHotActivity screen = start(UserHotActivity.class);
        assertEquals("热门用户", title(screen));
        String shown = texts(screen);
        // The >= 0 check is needed because a missing High gives -1, which would otherwise count as
        // coming before Low.
        assertTrue(shown, shown.indexOf("High") >= 0 && shown.indexOf("High") < shown.indexOf("Low"));
    }

    @Test
    public void recommendedUsersCanBeFollowed() throws Exception {
        AVUser me = signIn("Me");
        // Me is also marked as recommended, yet must not appear in Me's own recommendations; Plain
        // is never marked and must not appear either.
        me.put("recommend", true);
        me.save();
        AVUser star = user("Star", 0);
        star.put("recommend", true);
        star.save();
        user("Plain", 0);

        RecommendActivity screen = start(RecommendActivity.class);
        String shown = texts(screen);
        assertTrue(shown, shown.contains("今日推荐") && shown.contains("Star"));
        assertFalse(shown, shown.contains("Plain"));
        assertFalse(shown, shown.contains("Me\n"));

        ListView list = (ListView) screen.findViewById(R.id.lv_popularity);
        // The first row is Star's, since Star is the only user expected in the list.
        Button follow = (Button) list.getChildAt(0).findViewById(R.id.btn_follow);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        idle();
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        assertEquals("取消关注", follow.getText().toString());
        AVQuery<AVUser> followees = AVUser.followeeQuery(me.getObjectId(), AVUser.class);
        // The server's followee query for Me must return Star, so the button saved the follow and
        // did not only relabel itself.
        assertEquals(star, followees.find().get(0));
    }

    @Test
    public void aRecycledRecommendRowShowsTheFollowLabel() throws Exception {
        signIn("Me");
        // Ten recommended users make the list long enough that scrolling by its height reuses the
        // first row's view.
        for (int i = 0; i < 10; i++) {
            AVUser user = user("User " + i, 0);
            user.put("recommend", true);
            user.save();
        }
        RecommendActivity screen = start(RecommendActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_popularity);
        View row = list.getChildAt(0);
        String followed = ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString();
        row.findViewById(R.id.btn_follow).performClick();
        idle();
        assertEquals("取消关注", ((Button) row.findViewById(R.id.btn_follow)).getText().toString());

        list.scrollListBy(list.getHeight()); // the followed user's row is reused further down
        idle();
        // The same View object now shows another user and must show the follow label again, taken
        // from the user now bound instead of the earlier tap.
        assertFalse(followed.equals(((TextView) row.findViewById(R.id.tv_nickname)).getText().toString()));
        assertEquals("关注", ((Button) row.findViewById(R.id.btn_follow)).getText().toString());
    }

    @Test
    public void searchUsersByNickname() {
        signIn("Me");
        // Official is created but must not show in the default list.
        user("Official", 10000);
        user("Tom Cat", 0);
        user("Jerry", 0);
        SeekActivity screen = start(SeekActivity.class);
        String all = texts(screen);
        assertTrue(all, all.contains("Tom Cat") && all.contains("Jerry"));
        assertFalse(all, all.contains("Official"));

        ((EditText) screen.findViewById(R.id.et_seek)).setText("Cat");
        screen.findViewById(R.id.btn_seek).performClick();
        idle();
        String found = texts(screen);
        assertTrue(found, found.contains("Tom Cat"));
        assertFalse(found, found.contains("Jerry"));
        // scrolled to the bottom, the results get no default page, and the loading row opens nothing
        PullToRefreshListView results = (PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list);
        ListView rows = results.getRefreshableView();
        // Reports a scroll to the last row and then an idle scroll state, which asks the list to
        // load more.
        results.onScroll(rows, 0, rows.getCount(), rows.getCount());
        results.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        // Jerry staying absent shows the search results were not replaced by the default list.
        assertFalse(texts(screen), texts(screen).contains("Jerry"));
        // Tapping the last row with no view must start no activity.
        rows.performItemClick(null, rows.getCount() - 1, 0);
        assertNull(next(screen));
    }
}
