/*
 * Exercises CommentActivity, which lists comments written to or by the signed-in user. seed stores
 * one feed by Me and one type 1 comment from the friend aimed at Me, linked by feedId. A row tap
 * goes through clickRow, which builds ButtomSelectPop from the intent the list starts; its buttons
 * reply, delete or open the feed. Replies are stored as type 2 comments written by Me. The feed's
 * commentCount is checked after a reply and after a delete.
 */
package com.oblevik.pet;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.CommentActivity;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.ui.ButtomSelectPop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 8: the comments with me (CommentActivity): list, reply, delete, open the feed. */
public class CommentScreenTest extends AppTestBase {

    private AVUser me;
    private AVUser friend;
    private FeedBD feed;

    @Before
    public void seed() throws Exception {
        me = signIn("小明");
        friend = user("阿花", 0);
        feed = new FeedBD();
        feed.setAuthor(me);
        feed.setType(1);
        feed.setContent("我家猫在晒太阳");
        feed.put("contentType", 1);
        feed.save();
        CommentBO comment = new CommentBO();
        comment.setType(1);
        comment.setAuthor(friend);
        comment.put("targetUser", me);
        comment.setContent("好可爱");
        // feedId links the comment to its feed, which opensTheFeed needs, and brief carries the
        // feed's text for the list check.
        comment.put("feedId", feed.getObjectId());
        comment.put("brief", "我家猫在晒太阳");
        comment.save();
    }

    @Test
    public void listsCommentsWithMe() {
        CommentActivity screen = start(CommentActivity.class);
        String shown = texts(screen);
        // textsIn writes one text per line, so a row reads as author, action and content joined by
        // newlines.
        assertTrue(shown, shown.contains("阿花\n 评论 \n好可爱"));
        assertTrue(shown, shown.contains("我家猫在晒太阳"));
    }

    @Test
    public void repliesThenDeletesTheReply() throws Exception {
        CommentActivity screen = start(CommentActivity.class);
        ButtomSelectPop pop = clickRow(screen, 0);
        pop.findViewById(R.id.tv_comment).performClick();
        idle();
        EditText edit = (EditText) screen.findViewById(R.id.et_comment);
        // The reply hint must name the author of the tapped comment.
        assertEquals("回复：阿花", edit.getHint().toString());
        edit.setText("谢谢");
        screen.findViewById(R.id.btn_comment).performClick();
        idle();
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen), texts(screen).contains("你\n 回复 \n阿花\n谢谢"));
        List<AVObject> replies = replies();
        assertEquals(1, replies.size());
        // The reply is aimed at the friend, the author of the comment being answered.
        assertEquals(friend.getObjectId(), replies.get(0).getAVObject("targetUser").getObjectId());
        // The reply raises commentCount to 1, and the delete below must bring it back to 0.
        assertEquals(1, stored(feed).getInt("commentCount"));

        // The new reply is the newest row, so row 0 is now the reply, not the friend's comment.
        pop = clickRow(screen, 0);
        pop.findViewById(R.id.tv_delete).performClick();
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(replies().isEmpty());
        assertEquals(0, stored(feed).getInt("commentCount"));
        String shown = texts(screen);
        assertTrue(shown, !shown.contains("谢谢") && shown.contains("好可爱"));
    }

    @Test
    public void aDeleteBroadcastFromOutsideTheAppDeletesNothing() throws Exception {
        CommentActivity screen = start(CommentActivity.class);
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("feedId", feed.getObjectId()));
        // A broadcast sent through the application context with the delete action must leave both
        // screens and the stored comment untouched.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pet.delete.feed"));
        idle();
        assertTrue(texts(screen).contains("好可爱") && texts(detail).contains("好可爱"));
        assertEquals(1, AVQuery.getQuery("Comment").count());
    }

    @Test
    public void repliesOnAListLongerThanTheScreen() throws Exception {
        // Eight more comments make the list longer than the screen, the case where clickRow's
        // offset from the first visible position matters.
        for (int i = 0; i < 8; i++) {
            CommentBO comment = new CommentBO();
            comment.setType(1);
            comment.setAuthor(friend);
            comment.put("targetUser", me);
            comment.setContent("第" + i + "条");
            comment.put("feedId", feed.getObjectId());
            comment.save();
        }
        CommentActivity screen = start(CommentActivity.class);
        clickRow(screen, 0).findViewById(R.id.tv_comment).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.et_comment)).setText("谢谢");
        screen.findViewById(R.id.btn_comment).performClick();
        idle();
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, replies().size());
    }

    @Test
    public void opensTheFeed() {
        CommentActivity screen = start(CommentActivity.class);
        ButtomSelectPop pop = clickRow(screen, 0);
        pop.findViewById(R.id.tv_look).performClick();
        // Look opens DetailActivity from the pop, not from the comment screen.
        Intent intent = next(pop);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = start(DetailActivity.class, intent);
        assertTrue(texts(detail), texts(detail).contains("我家猫在晒太阳"));
    }

    /** Taps a row of the list and opens the choice it starts. */
    private static ButtomSelectPop clickRow(CommentActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // getChildAt indexes only the rows on screen, so the list position is shifted by the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, 0);
        Intent intent = next(screen);
        assertNotNull("no choice opened", intent);
        assertEquals(ButtomSelectPop.class.getName(), intent.getComponent().getClassName());
        ButtomSelectPop pop = Robolectric.buildActivity(ButtomSelectPop.class, intent).setup().get();
        idle();
        return pop;
    }

    private List<AVObject> replies() throws Exception {
        AVQuery<AVObject> query = AVQuery.getQuery("Comment");
        query.whereEqualTo("type", 2);
        // Type 2 written by Me picks out only Me's replies, not the friend's comments.
        query.whereEqualTo("author", me);
        return query.find();
    }

    private static AVObject stored(AVObject object) throws Exception {
        AVQuery<AVObject> query = AVQuery.getQuery(object.getClassName());
        query.whereEqualTo("objectId", object.getObjectId());
        // Reads a fresh copy from the backend; get(0) throws if the row is gone.
        return query.find().get(0);
    }
}
