/*
 * Checks the app's rules: star level icons and the dialog thresholds from UserUtil, relative times
 * from TimeUtil, and a cap of six pets per user enforced by the user screen's add button.
 */
package com.oblevik.pet;

import android.content.Intent;

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.activity.AddPetActivity;
import com.oblevik.pet.activity.UserActivity;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.utils.TimeUtil;
import com.oblevik.pet.utils.UserUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules: star levels, friendly times, and at most six pets. */
public class RulesTest extends AppTestBase {

    @Test
    public void starLevels() {
        // Each pair is a star count and its icon. Zero means no icon (0 to 2 stars). The bands are
        // 3–9 for star1, 10–29 for star2, 30–99 for star3, 100–299 for star4 and 300 and up for
        // star5, and -1 gives the multicolour icon.
        int[][] iconOf = {{0, 0}, {2, 0}, {3, R.drawable.star1}, {9, R.drawable.star1}, {10, R.drawable.star2},
                {30, R.drawable.star3}, {99, R.drawable.star3}, {100, R.drawable.star4},
                {300, R.drawable.star5}, {5000, R.drawable.star5}, {-1, R.drawable.star_multicolour}};
        for (int[] pair : iconOf) {
            assertEquals("stars " + pair[0], pair[1], UserUtil.getStarIcon(pair[0]));
        }
        // Every count from 0 to 301 is checked: the star dialog is due only at 3, 10, 30, 100 and
        // 300, the counts where the icon changes.
        for (int star = 0; star <= 301; star++) {
            boolean threshold = star == 3 || star == 10 || star == 30 || star == 100 || star == 300;
            assertEquals("stars " + star, threshold, UserUtil.showStarDialog(star));
        }
    }

    @Test
    public void friendlyTimes() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", TimeUtil.convertTimeToFriendlyTime(new Date(now - 30 * 1000L)));
        // The extra second keeps the age past a whole number of minutes or hours, so 5 min 1 s
        // shows as 5 minutes and 3 h 1 s shows as 3 hours.
        assertEquals("5分钟前", TimeUtil.convertTimeToFriendlyTime(new Date(now - 5 * 60 * 1000L - 1000)));
        assertEquals("3小时前", TimeUtil.convertTimeToFriendlyTime(new Date(now - 3 * 3600 * 1000L - 1000)));
        // This is yesterday at 00:00 local time, the earliest minute that must still show as
        // "yesterday".
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        assertEquals("昨天", TimeUtil.convertTimeToFriendlyTime(yesterday.getTime()));
        Calendar longAgo = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the old date is exact. Dates that old show
        // as year-month-day.
        longAgo.clear();
        longAgo.set(2014, Calendar.JUNE, 1, 10, 0);
        assertEquals("2014-06-01", TimeUtil.convertTimeToFriendlyTime(longAgo.getTime()));
        // The String form parses "yyyy-MM-dd HH:mm" into the same result, and text it cannot parse
        // comes back unchanged.
        assertEquals("2014-06-01", TimeUtil.friendlyTime("2014-06-01 10:00"));
        assertEquals("not a time", TimeUtil.friendlyTime("not a time"));
    }

    @Test
    public void atMostSixPets() throws Exception {
        AVUser me = signIn("Me");
        PetBO last = null;
        for (int i = 1; i <= 6; i++) {
            last = PetsTest.pet("Pet " + i, me);
        }
        // Another user's pet does not count.
        PetsTest.pet("Not mine", user("Bob", 0));
        UserActivity screen = start(UserActivity.class);
        screen.findViewById(R.id.tv_tag_pet).performClick();
        idle();
        screen.findViewById(R.id.btn_addpet).performClick();
        idle();
        assertEquals("您的宠物数量已经达到上限", ShadowToast.getTextOfLatestToast());
        // At six pets the button only shows the toast and starts no screen.
        assertNull(next(screen));

        // The deleted pet is not awaited here. The test expects the next click to count the user's
        // pets again and find five, which allows the add screen.
        last.deleteInBackground(null);
        screen.findViewById(R.id.btn_addpet).performClick();
        idle();
        Intent next = next(screen);
        assertEquals(AddPetActivity.class.getName(), next.getComponent().getClassName());
    }
}
