/*
 * Checks the star feature on Robolectric screens and dialogs. A star icon in the hot-users list or
 * on a feed page opens a StarInfoDialog that shows a level, and its explain link lists how many
 * posts each level needs. The StarDialog that MainActivity raises on an EventBus upgrade event
 * changes its wording and buttons with the signed-in user's star count. The texts helpers turn a
 * dialog's view tree into newline-separated visible text, and the assertions match against that
 * string.
 */
package com.oblevik.pet;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.activity.FeedActivity;
import com.oblevik.pet.activity.UserHotActivity;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.ui.dialog.StarDialog;
import com.oblevik.pet.ui.dialog.StarInfoDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: the star info dialog from a star icon, and the star dialog. */
public class StarsTest extends AppTestBase {

    /** The visible texts of a dialog, one per line. */
    private static String texts(Dialog dialog) {
        // The decor view is the root of everything the dialog draws, so walking it covers the
        // title, body and buttons together.
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first and puts each view's own text before its children's text.
     */
    private static String texts(View view) {
        // Views that are not TextViews add no text of their own, but their children are still
        // walked.
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Empty texts are skipped, so blank labels add no empty lines.
        StringBuilder out = new StringBuilder(text.isEmpty() ? "" : text + "\n");
        // The instanceof test sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        // Visibility is checked last. A GONE or INVISIBLE view returns nothing, which drops its
        // whole subtree even though the subtree was walked.
        return view.getVisibility() == View.VISIBLE ? out.toString() : "";
    }

    @Test
    public void starInfoFromAStarIcon() throws Exception {
        signIn("Me");
        // Star count 12 falls between the 10-post and 30-post thresholds named in the explanation,
        // so the dialog must show level 2.
        AVUser star = user("Star", 0);
        star.put("star", 12);
        star.put("exp", 10);
        star.save();
        UserHotActivity screen = start(UserHotActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_popularity);
        View row = list.getChildAt(0);
        // The first row must be Star's, which is checked by nickname before its icon is used.
        assertEquals("Star", ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString());
        View icon = row.findViewById(R.id.iv_star);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        // Lets the work posted by the click run before the newest dialog is read.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StarInfoDialog && dialog.isShowing());
        // The dialog text is passed as the failure message, so a failing run shows what was on
        // screen.
        assertTrue(texts(dialog), texts(dialog).contains("level:2"));

        // After the explain link is tapped, the heading must come first, followed by level 1 and
        // its three-post threshold.
        dialog.findViewById(R.id.tv_show_explain).performClick();
        idle();
        String explained = texts(dialog);
        assertTrue(explained, explained.startsWith("发表动态可以点亮和升级星星\nlevel:1\n发表3条动态\n"));
        // The later thresholds (10, 30, 100, 300 posts) only have to appear somewhere; 300 must
        // follow directly after level 5.
        for (String line : new String[]{"发表10条动态", "发表30条动态", "发表100条动态", "level:5\n发表300条动态"}) {
            assertTrue(explained, explained.contains(line));
        }
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theOfficialAccountsStar() throws Exception {
        signIn("Me");
        AVUser official = user("Official", 10000);
        FeedBD feed = new FeedBD();
        feed.setAuthor(official);
        feed.setContent("welcome");
        feed.setType(1);
        feed.save();
        // The official user's single type-1 feed gives the feed page a row with a star icon.
        FeedActivity screen = start(FeedActivity.class,
                new Intent().putExtra("objectId", official.getObjectId()));
        // The pull-to-refresh widget wraps the real ListView; getRefreshableView returns the view
        // that holds the rows.
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        View icon = list.findViewById(R.id.iv_star);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        idle();
        // For this account the dialog opens with its own heading instead of a level line.
        assertTrue(texts(ShadowDialog.getLatestDialog()).startsWith("神秘彩星\n村委会成员专属\n"));
    }

    /** MainActivity shows the StarDialog on event 301, worded by the signed-in user's star count. */
    private static Dialog starDialog(int stars) {
        // The count is set only on the in-memory current user, and the dialog is raised right
        // after.
        AVUser.getCurrentUser().put("star", stars);
        // Only a started MainActivity reacts to this event, so the helper is called after
        // start(MainActivity.class).
        EventBus.getDefault().post(new EventBase(EventBase.UPGRADE_STAR));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StarDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void starDialog() {
        signIn("Me");
        // MainActivity must be running before any starDialog call posts its event.
        MainActivity main = start(MainActivity.class);

        // With zero stars the dialog asks for three posts, and cancel closes it.
        Dialog dialog = starDialog(0);
        assertTrue(texts(dialog).contains("只要发表三条动态就可以点亮星星啦"));
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());

        // Nine stars is one short of the 10-post threshold, and the go button must open
        // AddFeedActivity flagged as coming from this dialog.
        dialog = starDialog(9);
        assertTrue(texts(dialog).contains("再发表一条动态就能升级星星啦!"));
        dialog.findViewById(R.id.tv_go).performClick();
        Intent addFeed = next(main);
        assertEquals(AddFeedActivity.class.getName(), addFeed.getComponent().getClassName());
        assertTrue(addFeed.getBooleanExtra("isFromStarDialog", false));

        // Three stars exactly reaches the first threshold. The dialog congratulates and offers
        // only the confirm button, without the go-post one.
        dialog = starDialog(3);
        String shown = texts(dialog);
        assertTrue(shown, shown.contains("恭喜!您点亮了星星哦!再加把油,很快就能升级星星了"));
        assertTrue(shown, shown.contains("确定") && !shown.contains("去发动态"));
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
