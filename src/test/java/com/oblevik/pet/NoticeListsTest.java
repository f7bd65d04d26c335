/*
 * Drives the pull-to-refresh lists of NotificationActivity, PraiseMeActivity and MyPraiseActivity
 * with real touch events. Each test seeds more rows than a first page holds and reads every
 * adapter row as text. It then swipes to the end to load the rest, adds a newer row and pulls down
 * from the top to refresh. rows builds each row through the adapter, so rows outside the screen
 * are read too, and count tallies a marker in that text. drag sends slow, paused moves so the
 * lists see a drag rather than a fling; scrollToEnd and pullDown repeat it.
 */
package com.oblevik.pet;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.activity.MyPraiseActivity;
import com.oblevik.pet.activity.NotificationActivity;
import com.oblevik.pet.activity.PraiseMeActivity;
import com.oblevik.pet.bean.FeedBD;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: notifications, praise of my feeds and feeds I praised; each lists a first page, loads the
 * next when scrolled to the end, and shows new rows on a pull from the top.
 */
public class NoticeListsTest extends AppTestBase {

    @Test
    public void notificationsPageAndRefresh() throws Exception {
        AVUser me = signIn("小明");
        AVUser other = user("阿花", 0);
        // Eleven type 0 notices with no target, then one for me and one for another user.
        for (int i = 1; i <= 11; i++) {
            notice(0, null, "系统消息" + i);
        }
        notice(1, me, "给我的消息");
        notice(1, other, "给阿花的消息");
        NotificationActivity screen = start(NotificationActivity.class);
        PullToRefreshAdapterViewBase<?> list = (PullToRefreshAdapterViewBase<?>) screen.findViewById(R.id.pull_refresh_list);
        String rows = rows(list);
        // Each notice's text holds 消息 once and the row labels don't, so a count of 10 means a
        // first page of ten.
        assertEquals(rows, 10, count(rows, "消息"));
        // The newest notice, the one for me, comes first with the 我的通知 label.
        assertTrue(rows, rows.startsWith("我的通知\n") && rows.contains("给我的消息"));

        scrollToEnd(list);
        rows = rows(list);
        // All eleven system notices plus mine; the one for another user never shows.
        assertEquals(rows, 12, count(rows, "消息"));
        assertTrue(rows, rows.contains("系统消息1\n") && !rows.contains("给阿花的消息"));

        notice(0, null, "新的系统消息");
        pullDown(list);
        rows = rows(list);
        // After the pull, the new system notice is on top with the 系统通知 label.
        assertTrue(rows, rows.startsWith("系统通知\n") && rows.contains("新的系统消息"));
    }

    @Test
    public void praiseOfMyFeedsPagesRefreshesAndOpensTheFeed() throws Exception {
        AVUser me = signIn("小明");
        // Eleven fans each praise a different feed of mine.
        for (int i = 1; i <= 11; i++) {
            praise(user("粉丝" + i, 0), feed(me, "我的动态" + i), me);
        }
        // My praise of my own feed is saved last, so it is the newest, yet it must never be
        // listed.
        praise(me, feed(me, "自己赞自己"), me);
        PraiseMeActivity screen = start(PraiseMeActivity.class);
        PullToRefreshAdapterViewBase<?> list = (PullToRefreshAdapterViewBase<?>) screen.findViewById(R.id.pull_refresh_list);
        String rows = rows(list);
        // Ten rows on the first page, and 粉丝11 is the newest, so it comes first.
        assertEquals(rows, 10, count(rows, "粉丝"));
        assertTrue(rows, rows.startsWith("粉丝11\n") && rows.contains("我的动态11"));

        scrollToEnd(list);
        rows = rows(list);
        assertEquals(rows, 11, count(rows, "粉丝"));
        assertFalse(rows, rows.contains("自己赞自己"));

        FeedBD feed = feed(me, "新动态");
        praise(user("新粉丝", 0), feed, me);
        pullDown(list);
        rows = rows(list);
        assertTrue(rows, rows.startsWith("新粉丝\n"));

        ListView listView = (ListView) list.getRefreshableView();
        // Skips the header rows to reach the first item, the new fan's praise.
        View row = row(list, listView.getHeaderViewsCount());
        // Clicking the feed brief must open the detail screen with only the feed's id.
        row.findViewById(R.id.tv_brief).performClick();
        Intent intent = next(screen);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(feed.getObjectId(), intent.getStringExtra("feedId"));
    }

    @Test
    public void feedsIPraisedPageAndRefresh() throws Exception {
        AVUser me = signIn("小明");
        AVUser author = user("阿花", 0);
        // Twenty-one praises by me of another author's feeds.
        for (int i = 1; i <= 21; i++) {
            praise(me, feed(author, "阿花的动态" + i), author);
        }
        MyPraiseActivity screen = start(MyPraiseActivity.class);
        PullToRefreshAdapterViewBase<?> grid = (PullToRefreshAdapterViewBase<?>) screen.findViewById(R.id.pull_gridview);
        String rows = rows(grid);
        assertEquals(rows, 20, count(rows, "阿花的动态"));
        // Here a page holds twenty, and the first row shows the feed text followed by the author's
        // name.
        assertTrue(rows, rows.startsWith("阿花的动态21\n阿花\n"));

        scrollToEnd(grid);
        rows = rows(grid);
        assertEquals(rows, 21, count(rows, "阿花的动态"));

        praise(me, feed(author, "刚赞的动态"), author);
        pullDown(grid);
        rows = rows(grid);
        assertTrue(rows, rows.startsWith("刚赞的动态\n"));
    }

    private static void notice(int type, AVUser target, String content) throws Exception {
        // The tests use type 0 for system notices and 1 for targeted ones; target is set only when
        // given.
        AVObject notice = new AVObject("APPNotification");
        notice.put("type", type);
        if (target != null) {
            notice.put("target", target);
        }
        notice.put("content", content);
        notice.save();
    }

    private static FeedBD feed(AVUser author, String content) throws Exception {
        FeedBD feed = new FeedBD();
        feed.setAuthor(author);
        feed.setType(1);
        feed.setContent(content);
        feed.put("contentType", 1);
        feed.save();
        return feed;
    }

    /** A Praise row as the praise cloud function leaves it. */
    private static void praise(AVUser user, FeedBD feed, AVUser author) throws Exception {
        AVObject praise = new AVObject("Praise");
        praise.put("user", user);
        praise.put("feed", feed);
        praise.put("targetUser", author);
        praise.save();
    }

    /** Every row of the list as the user sees it when scrolling through (texts, one per line). */
    private static String rows(PullToRefreshAdapterViewBase<?> view) {
        StringBuilder out = new StringBuilder();
        AbsListView list = (AbsListView) view.getRefreshableView();
        // Every adapter position is built with getView and no convertView, headers and footer
        // included, so rows off screen are read as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(textsIn(row(view, i)));
        }
        return out.toString();
    }

    private static View row(PullToRefreshAdapterViewBase<?> view, int position) {
        AbsListView list = (AbsListView) view.getRefreshableView();
        Adapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    private static int count(String text, String part) {
        int n = 0;
        // Restarting at at + 1 counts overlapping hits, so "aaa" holds "aa" twice.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) {
            n++;
        }
        return n;
    }

    /** Swipes the list up until its last row shows, then lets go. */
    private static void scrollToEnd(PullToRefreshAdapterViewBase<?> view) {
        AbsListView list = (AbsListView) view.getRefreshableView();
        // At most twenty swipes; each moves the finger up from y 350 to 50, scrolling toward the
        // end, and the loop stops once the last position shows.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(view, 350, 50);
        }
    }

    /** Swipes the list down to its top, then pulls it down from there and lets go. */
    private static void pullDown(PullToRefreshAdapterViewBase<?> view) {
        AbsListView list = (AbsListView) view.getRefreshableView();
        // The finger moves down to bring the top back, at most twenty times; one longer pull from
        // y 10 to 400 past the top then sets off the refresh.
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
            drag(view, 50, 350);
        }
        drag(view, 10, 400);
    }

    /** A finger moves slowly from fromY to toY, rests and lifts (no fling). */
    private static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 50 ms apart in equal steps; from 350 to 50, the first lands at 320.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        // A last move at the same point 2000 ms in keeps the speed at lift near zero, so no fling
        // follows.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }
}

