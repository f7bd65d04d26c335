/*
 * Robolectric tests of MainActivity: its recommended tab with paging, its friends tab, the entries
 * that each start a screen, the badges refreshed on EventBus events, and the star and update
 * dialogs. Each test seeds rows through AVObject saves, signs a user in and starts the screen. It
 * then looks for texts inside fragment views, adapter items or dialog windows. The package-level
 * helpers feed, shown and findList are also used by the detail test, so both classes share their
 * behaviour; fragment picks a tab's fragment out of the support fragment manager.
 */
package com.oblevik.pet;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.activity.CommentActivity;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.activity.EventActivity;
import com.oblevik.pet.activity.MyActivity;
import com.oblevik.pet.activity.MyPets;
import com.oblevik.pet.activity.MyPraiseActivity;
import com.oblevik.pet.activity.NotificationActivity;
import com.oblevik.pet.activity.PraiseMeActivity;
import com.oblevik.pet.activity.PublicServiceActivity;
import com.oblevik.pet.activity.PublicServiceInfoActivity;
import com.oblevik.pet.activity.RecommendActivity;
import com.oblevik.pet.activity.SeekActivity;
import com.oblevik.pet.activity.SetActivity;
import com.oblevik.pet.activity.UserHotActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.fragment.FriendFeedFragment;
import com.oblevik.pet.fragment.HomeTrendFragment;
import com.oblevik.pet.ui.PullToRefreshStaggeredGridViewPro;
import com.oblevik.pet.ui.dialog.StarDialog;
import com.oblevik.pet.ui.dialog.UpdateVersionDialog;
import com.oblevik.pet.utils.PrefUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the main screen's two feed tabs, its entries, badges and dialogs; the feed queries' rules. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void recommendedTabShowsRecommendedPictureAndVideoFeedsAndOpensOne() throws Exception {
        AVUser author = user("Mimi", 0);
        // Only the first two should show: types 2 and 3, both recommended; the text-only feed and
        // the unrecommended one are left out, though all four have the same author.
        feed(author, "cat in the sun", 2, true);
        feed(author, "dog video", 3, true);
        feed(author, "only words", 1, true);
        feed(author, "not picked", 2, false);
        signIn("me");

        MainActivity main = start(MainActivity.class);
        View grid = fragment(main, HomeTrendFragment.class).getView();
        String shown = textsIn(grid);
        assertTrue(shown, shown.contains("cat in the sun"));
        assertTrue(shown, shown.contains("dog video"));
        assertTrue(shown, shown.contains("Mimi"));
        assertFalse(shown, shown.contains("only words"));
        assertFalse(shown, shown.contains("not picked"));

        // Clicking a card passes the whole FeedBD as the parcelable "feed" extra.
        shown(grid, "cat in the sun").performClick();
        Intent detail = next(main);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("cat in the sun", ((FeedBD) detail.getParcelableExtra("feed")).getContent());
    }

    @Test
    public void recommendedTabPagesTwentyAtATime() throws Exception {
        AVUser author = user("Mimi", 0);
        // Twenty-five recommended picture feeds, saved in order, so "feed 25" is the newest.
        for (int i = 1; i <= 25; i++) {
            feed(author, "feed " + i, 2, true);
        }
        signIn("me");

        MainActivity main = start(MainActivity.class);
        PullToRefreshStaggeredGridViewPro pull = (PullToRefreshStaggeredGridViewPro)
                fragment(main, HomeTrendFragment.class).getView().findViewById(R.id.pull_gridview);
        StaggeredGridView grid = pull.getRefreshableView();
        assertEquals(20, grid.getAdapter().getCount() - 1); // less the loading footer
        // Newest first: the first page runs from feed 25 down to feed 6.
        assertEquals("feed 25", content(grid, 0));
        assertEquals("feed 6", content(grid, 19));

        // The grid reports it was scrolled to its end.
        pull.onScroll(grid, 0, 21, 21);
        // Going idle at the end asks for the next page, which holds the last five, feeds 5 down to
        // 1.
        pull.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(25, grid.getAdapter().getCount() - 1);
        assertEquals("feed 5", content(grid, 20));
        assertEquals("feed 1", content(grid, 24));
    }

    @Test
    public void friendsTabShowsFeedsOfFolloweesAndMine() throws Exception {
        AVUser friend = user("Friend", 0);
        AVUser stranger = user("Stranger", 0);
        AVUser me = signIn("me");
        // The signed-in user follows Friend before any feed is saved.
        follow(friend);
        feed(friend, "friend's walk", 1, false);
        feed(stranger, "stranger's walk", 1, false);
        feed(me, "my walk", 1, false);

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_main_tab_friend).performClick();
        idle();
        String shown = textsIn(fragment(main, FriendFeedFragment.class).getView());
        assertTrue(shown, shown.contains("friend's walk"));
        assertTrue(shown, shown.contains("my walk"));
        // Stranger isn't followed, so their feed stays out.
        assertFalse(shown, shown.contains("stranger's walk"));
    }

    @Test
    public void friendsTabLeavesOutMyFeedsWhileIFollowNobody() throws Exception {
        // As AppActionImpl.queryFriendFeed says: my own feeds come through my followee rows.
        AVUser me = signIn("me");
        feed(me, "my walk", 1, false);

        MainActivity main = start(MainActivity.class);
        PullToRefreshListView list = (PullToRefreshListView)
                fragment(main, FriendFeedFragment.class).getView().findViewById(R.id.pull_refresh_list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        // No rows at all, not even the viewer's own feed.
        assertEquals(0, rows.getCount());
    }

    @Test
    public void entriesOpenTheirScreens() {
        signIn("me");
        MainActivity main = start(MainActivity.class);
        // Each pair is an entry's view id and the activity class its click must start.
        Object[][] entries = {
                {R.id.tv_main_add_feed, AddFeedActivity.class}, {R.id.tv_main_my, MyActivity.class},
                {R.id.tv_main_my_pets, MyPets.class}, {R.id.tv_main_comment, CommentActivity.class},
                {R.id.tv_main_praise_me, PraiseMeActivity.class}, {R.id.tv_main_my_praise, MyPraiseActivity.class},
                {R.id.tv_main_notification, NotificationActivity.class}, {R.id.tv_main_seek, SeekActivity.class},
                {R.id.tv_main_hot_user, UserHotActivity.class}, {R.id.tv_main_recommend, RecommendActivity.class},
                {R.id.tv_main_event, EventActivity.class}, {R.id.tv_main_public_service, PublicServiceActivity.class},
                {R.id.tv_main_public_info, PublicServiceInfoActivity.class}, {R.id.tv_main_setting, SetActivity.class}};
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            // next gives the intent this click started; the clicks are checked one after another
            // on the same main screen.
            assertEquals(((Class<?>) entry[1]).getName(), next(main).getComponent().getClassName());
        }
    }

    @Test
    public void badgesFollowTheStoredCountsOnTheirEvents() {
        signIn("me");
        MainActivity main = start(MainActivity.class);
        // The four arrays line up by index: a stored preference key, the event that makes the
        // screen reread it, and the badge view that shows it.
        String[] keys = {PrefUtil.BADGE_COMMENT, PrefUtil.BADGE_IM, PrefUtil.BADGE_PRAISE, PrefUtil.BADGE_SYS};
        int[] events = {EventBase.UPDATE_BADGE_COMMENT, EventBase.UPDATE_BADGE_IM,
                EventBase.UPDATE_BADGE_PRAISE, EventBase.UPDATE_BADGE_SYS};
        int[] badges = {R.id.tv_main_badge_comment, R.id.tv_main_badge_im, R.id.tv_main_badge_praise,
                R.id.tv_main_badge_sys};
        for (int i = 0; i < keys.length; i++) {
            TextView badge = (TextView) main.findViewById(badges[i]);
            assertEquals(View.GONE, badge.getVisibility());
            // Counts differ by index, 3 for comments up to 6 for the system badge, so a badge that
            // read another badge's key would show the wrong number.
            PrefUtil.setPrefInt(main, keys[i], 3 + i);
            EventBus.getDefault().post(new EventBase(events[i]));
            idle();
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(String.valueOf(3 + i), badge.getText().toString());
            // A stored 0 must hide the badge again rather than show 0.
            PrefUtil.setPrefInt(main, keys[i], 0);
            EventBus.getDefault().post(new EventBase(events[i]));
            idle();
            assertEquals(View.GONE, badge.getVisibility());
        }
    }

    @Test
    public void starDialogShowsOnEvent301() {
        signIn("me");
        start(MainActivity.class);
        EventBus.getDefault().post(new EventBase(EventBase.UPGRADE_STAR));
        idle();
        // The dialog is taken as the latest one shown after the event.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StarDialog);
        assertTrue(dialog.isShowing());
        assertTrue(textsIn(dialog.getWindow().getDecorView()).contains("只要发表三条动态就可以点亮星星啦"));
    }

    @Test
    public void versionHandedOverShowsTheUpdateDialog() {
        signIn("me");
        // A VersionInfo object built locally, never saved, and handed to the screen in the
        // "version" extra.
        AVObject version = new AVObject("VersionInfo");
        version.put("versionName", "9.9");
        version.put("updateContent", "faster feeds");
        start(MainActivity.class, new Intent().putExtra("version", version));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateVersionDialog);
        String shown = textsIn(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("faster feeds"));
        // The shown text must hold versionName after the upgrade label.
        assertTrue(shown, shown.contains("升级到 9.9"));
    }

    // --- helpers

    static FeedBD feed(AVUser author, String content, int contentType, boolean recommend) throws Exception {
        // type is always 1; contentType, recommend and the media URLs are the fields the tests
        // vary.
        FeedBD feed = new FeedBD();
        feed.setAuthor(author);
        feed.setContent(content);
        feed.setType(1);
        feed.put("contentType", contentType);
        feed.put("recommend", recommend);
        // Picture and video feeds (types 2 and 3) get an imageUrl; only type 3 also gets a
        // videoUrl, which the detail test plays.
        if (contentType > 1) {
            feed.put("imageUrl", "http://127.0.0.1:1/none.png");
        }
        if (contentType == 3) {
            feed.put("videoUrl", "http://127.0.0.1:1/none.mp4");
        }
        // Saved right away, so the returned feed has an objectId for the queries and extras that
        // use it.
        feed.save();
        return feed;
    }

    /** The signed-in user follows user, through the app's cloud function. */
    static void follow(AVUser user) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", user.getObjectId());
        // Called with a null callback; idle lets the call finish before the caller seeds feeds.
        AVCloud.callFunctionInBackground("followUser", params, null);
        idle();
    }

    static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type, or fails with an AssertionError naming the
        // type when the manager holds none.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String content(StaggeredGridView grid, int position) {
        // position is an adapter position; the tests stay below the loading footer.
        return ((FeedBD) grid.getAdapter().getItem(position)).getContent();
    }

    /** The shown TextView under view whose text is text. */
    static View withText(View view, String text) {
        // A view that isn't VISIBLE hides its whole subtree, so text under a GONE or INVISIBLE
        // parent is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must be equal; a partial match doesn't count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order; the first hit wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View shown(View view, String text) {
        View found = withText(view, text);
        // Fails the test with the missing text instead of returning null.
        assertNotNull("no \"" + text + "\" shown", found);
        return found;
    }

    /** The first ListView under view. */
    static ListView findList(View view) {
        // Unlike withText, this ignores visibility; the view itself is checked before its
        // children, depth first.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
