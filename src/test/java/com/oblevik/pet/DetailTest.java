/*
 * Robolectric tests of the feed detail screen. Each test seeds users, a feed and Praise or Comment
 * rows in the store, signs a user in, and starts DetailActivity with either a "feedId" extra or
 * the FeedBD itself as the "feed" extra. It then clicks through praising, sending comments, list
 * rows, the load-more footer, the action bar menu and video play. Results are checked three ways:
 * texts on screen, the latest toast, and rows read back with AVQuery. The private helpers at the
 * end write rows directly, type and send a comment, and reread the newest comment or the stored
 * feed so that counts kept in the store are seen.
 */
package com.oblevik.pet;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.ui.ButtomSelectPop;
import com.oblevik.pet.ui.NoScroolGridView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

import static com.oblevik.pet.MainScreenTest.feed;
import static com.oblevik.pet.MainScreenTest.findList;
import static com.oblevik.pet.MainScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6: a feed's detail screen. */
public class DetailTest extends AppTestBase {

    @Test
    public void showsTheFeedItsPraiseUsersAndComments() throws Exception {
        AVUser mimi = user("Mimi", 0);
        AVUser fan = user("Fan", 0);
        FeedBD feed = feed(mimi, "sunny day", 1, false);
        // Fan praises Mimi's feed and comments on it, so the screen has one praise user and one
        // comment to show; the signed-in viewer is a third user.
        praise(fan, feed);
        comment(fan, mimi, feed, "so cute");
        signIn("me");

        // Only the id is passed here, so the author and content checked below must come from a
        // lookup by that id.
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feedId", feed.getObjectId()));
        String shown = texts(detail);
        assertTrue(shown, shown.contains("Mimi"));
        assertTrue(shown, shown.contains("sunny day"));
        // The comment label has to count the single comment Fan left.
        assertTrue(shown, shown.contains("评论 1"));
        assertTrue(shown, shown.contains("so cute"));
        // One cell in the praise grid, for Fan's Praise row.
        assertEquals(1, praiseUsers(detail).getCount());
    }

    @Test
    public void praiseAddsMeToThePraiseUsersOnce() throws Exception {
        FeedBD feed = feed(user("Mimi", 0), "sunny day", 1, false);
        AVUser me = signIn("me");
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));

        // The viewer's first praise click; both the toast and the new grid cell confirm it.
        detail.findViewById(R.id.iv_praise).performClick();
        idle();
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, praiseUsers(detail).getCount());
        // A second click must not store a second Praise: afterwards there is still one row, it
        // belongs to the viewer, and the stored feed's praiseCount is 1, not 2.
        detail.findViewById(R.id.iv_praise).performClick();
        idle();
        List<AVObject> praises = AVQuery.getQuery("Praise").find();
        assertEquals(1, praises.size());
        assertEquals(me, praises.get(0).get("user"));
        assertEquals(1, stored(feed).getPraiseCount());
    }

    @Test
    public void commentThenReplyToAnotherComment() throws Exception {
        AVUser mimi = user("Mimi", 0);
        AVUser fan = user("Fan", 0);
        FeedBD feed = feed(mimi, "sunny day", 1, false);
        comment(fan, mimi, feed, "so cute");
        signIn("me");
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));

        // A plain comment on the feed: type 1, aimed at the feed's author Mimi.
        send(detail, "nice");
        CommentBO comment = newestComment();
        assertEquals("nice", comment.getContent());
        assertEquals(1, comment.getType());
        assertEquals(mimi, comment.get("targetUser"));
        // Two comment rows now, Fan's seeded one and mine; the wrapped adapter leaves out the
        // list's header and footer views.
        assertEquals(2, ((HeaderViewListAdapter) list(detail).getAdapter()).getWrappedAdapter().getCount());
        assertTrue(texts(detail).contains("nice"));

        ListView list = list(detail);
        // Item positions include the header row, so my newest comment is at 1 and Fan's at 2;
        // clicking Fan's puts the box into reply mode, which the hint shows.
        list.performItemClick(null, 2, 0); // Fan's comment, below mine
        assertEquals("回复：Fan", ((EditText) detail.findViewById(R.id.et_comment)).getHint().toString());
        send(detail, "thanks");
        comment = newestComment();
        assertEquals("thanks", comment.getContent());
        // A reply is type 2 and targets the clicked comment's author instead of the feed's author.
        assertEquals(2, comment.getType());
        assertEquals(fan, comment.get("targetUser"));
        // Only the two comments sent through the screen count; the seeded one was saved by the
        // helper without touching the feed.
        assertEquals(2, stored(feed).getCommentCount());
        // after the reply, a comment goes to the feed again
        assertEquals("添加评论", ((EditText) detail.findViewById(R.id.et_comment)).getHint().toString());
        send(detail, "again");
        comment = newestComment();
        // Comparing both fields as one list shows which of them differs when the check fails.
        assertEquals(Arrays.asList(1, mimi), Arrays.asList(comment.getType(), comment.get("targetUser")));
    }

    @Test
    public void plainCommentsShowNoTargetNorItsStar() throws Exception {
        AVUser mimi = user("Mimi", 0);
        AVUser fan = user("Fan", 0);
        FeedBD feed = feed(mimi, "sunny day", 1, false);
        // A comment saved with a null targetUser, which the screen must still render.
        comment(fan, null, feed, "no target");
        // Set to type 2 and saved again, this one reads as a reply to a user created with 10000 as
        // the second argument.
        CommentBO reply = comment(fan, user("Official", 10000), feed, "hi official");
        reply.setType(2);
        reply.save();
        signIn("me");
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));
        assertTrue(texts(detail).contains("no target"));

        send(detail, "nice"); // takes the top row, the reply's
        // Child 0 is the header view, so child 1 is the first comment row, now showing the new
        // plain comment.
        View row = list(detail).getChildAt(1);
        assertTrue(textsIn(row).contains("nice"));
        // The target star must be hidden on this plain comment, even though the same row showed
        // the reply before.
        assertEquals(View.GONE, row.findViewById(R.id.iv_star2).getVisibility());
    }

    @Test
    public void deleteOwnCommentThroughTheSelectPop() throws Exception {
        AVUser mimi = user("Mimi", 0);
        FeedBD feed = feed(mimi, "sunny day", 1, false);
        AVUser me = signIn("me");
        // The viewer's own comment is the only row, so it sits at position 1 behind the header.
        comment(me, mimi, feed, "oops");
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));

        // Clicking an own comment opens the select pop as a separate activity; the test starts it
        // by hand from the intent the detail screen sent.
        list(detail).performItemClick(null, 1, 0);
        Intent pop = next(detail);
        assertEquals(ButtomSelectPop.class.getName(), pop.getComponent().getClassName());
        ButtomSelectPop select = start(ButtomSelectPop.class, pop);
        // Choosing the delete option must remove the Comment from the store and its row from the
        // list.
        shown(select.getWindow().getDecorView(), "删除").performClick();
        idle();

        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AVQuery.getQuery("Comment").count());
        assertFalse(texts(detail).contains("oops"));
    }

    @Test
    public void footerLoadsMoreComments() throws Exception {
        AVUser mimi = user("Mimi", 0);
        FeedBD feed = feed(mimi, "sunny day", 1, false);
        // Thirteen comments, saved oldest first, so "comment 13" is the newest.
        for (int i = 1; i <= 13; i++) {
            comment(mimi, mimi, feed, "comment " + i);
        }
        signIn("me");
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));
        ListView list = list(detail);
        ListAdapter comments = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, comments.getCount());

        // The footer is the adapter's last position; its view is built here through getView rather
        // than taken from the laid-out list.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(textsIn(footer).contains("加载更多评论"));
        footer.performClick();
        idle();
        // The click loads the remaining three, appended below; the order is newest first, so the
        // last item, index 12, is "comment 1".
        assertEquals(13, comments.getCount());
        assertEquals("comment 1", ((CommentBO) comments.getItem(12)).getContent());
        // the footer row as an item (a key press on it) is no comment
        list.performItemClick(footer, list.getAdapter().getCount() - 1, 0);
        // No screen is started for the footer.
        assertNull(next(detail));
    }

    @Test
    public void openedByTheIdOfARemovedFeed() {
        signIn("me");
        // No feed in the store has this id; the screen must stay open instead of finishing.
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feedId", "removed"));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void deleteOwnFeedFromTheMenu() throws Exception {
        AVUser me = signIn("me");
        FeedBD feed = feed(me, "mine", 1, false);
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));

        // The right icon in the action bar's custom view opens a popup menu, which is added as a
        // window of its own.
        detail.getSupportActionBar().getCustomView().findViewById(R.id.bar_right_icon).performClick();
        idle();
        // The popup is the last window the shadow window manager holds, and its first ListView is
        // the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(detail.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        assertEquals("删除", textsIn(menu.getAdapter().getView(0, null, menu)).trim());
        // Choosing delete removes the Feed row, shows the toast and closes the detail screen.
        menu.performItemClick(null, 0, 0);
        idle();

        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AVQuery.getQuery("Feed").count());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void playsAVideoFeed() throws Exception {
        // Content type 3 makes the feed helper add a videoUrl as well as an imageUrl.
        FeedBD feed = feed(user("Mimi", 0), "my dog runs", 3, false);
        signIn("me");
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feed", feed));
        View play = detail.findViewById(R.id.iv_play);
        assertEquals(View.VISIBLE, play.getVisibility());

        // Clicking play must start the video view on the feed's own videoUrl and hide the play
        // button.
        play.performClick();
        ShadowVideoView video = Shadow.extract((VideoView) detail.findViewById(R.id.vv_feed_video));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(feed.getString("videoUrl"), video.getVideoURIString());
        assertEquals(View.GONE, play.getVisibility());
    }

    // --- helpers

    private static void praise(AVUser user, FeedBD feed) throws Exception {
        // The Praise row is written directly, with targetUser read from the feed's author.
        AVObject praise = new AVObject("Praise");
        praise.put("user", user);
        praise.put("feed", feed);
        praise.put("targetUser", feed.getAuthor());
        praise.save();
    }

    /**
     * Stores a type 1 comment whose feedId is the feed's objectId string, not a pointer; target is
     * put as passed, null included.
     */
    private static CommentBO comment(AVUser author, AVUser target, FeedBD feed, String content) throws Exception {
        CommentBO comment = new CommentBO();
        comment.setType(1);
        comment.setAuthor(author);
        comment.put("targetUser", target);
        comment.setContent(content);
        comment.put("feedId", feed.getObjectId());
        comment.save();
        return comment;
    }

    /**
     * Types the text and clicks send, then idles so the save and the list update are done before
     * the caller checks them.
     */
    private static void send(DetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.et_comment)).setText(text);
        detail.findViewById(R.id.btn_comment).performClick();
        idle();
    }

    private static ListView list(DetailActivity detail) {
        return (ListView) detail.findViewById(R.id.listview);
    }

    private static ListAdapter praiseUsers(DetailActivity detail) {
        return ((NoScroolGridView) detail.findViewById(R.id.gv_praise)).getAdapter();
    }

    /**
     * Newest by createdAt; find().get(0) throws when no comment exists, which fails the test.
     */
    private static CommentBO newestComment() throws Exception {
        AVQuery<CommentBO> query = AVQuery.getQuery(CommentBO.class);
        query.orderByDescending("createdAt");
        return query.find().get(0);
    }

    /**
     * Reads the feed again by objectId so that counts changed in the store are seen; it throws if
     * the feed is gone.
     */
    private static FeedBD stored(FeedBD feed) throws Exception {
        AVQuery<FeedBD> query = AVQuery.getQuery(FeedBD.class);
        query.whereEqualTo("objectId", feed.getObjectId());
        return query.find().get(0);
    }
}
