package com.oblevik.pet.utils;

import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.LoginActivity;

/**
 * Stars and levels of a user, and logging out.
 */
public class UserUtil {

    /**
     * Ascending star counts at which a level is reached: the first star lights at 3 (three feeds).
     */
    public static final int[] starLevel = {3, 10, 30, 100, 300};

    /** One icon per level, in the order of starLevel. */
    private static final int[] starIcon = {R.drawable.star1, R.drawable.star2, R.drawable.star3,
            R.drawable.star4, R.drawable.star5};

    /** userId of the staff account, which shows the multicolour star (level -1). */
    public static final int STAFF_USER_ID = 10000;

    /**
     * The level reached with star stars: 0 below the first threshold, else 1..starLevel.length.
     */
    public static int getStarLevel(int star) {
        int level = 0;
        for (int i = 0; i < starLevel.length; i++) {
            if (star >= starLevel[i]) {
                level = i + 1;
            }
        }
        return level;
    }

    /**
     * The icon of the level reached with star stars; 0 (no icon) below the first threshold,
     * star_multicolour for -1.
     */
    public static int getStarIcon(int star) {
        if (star == -1) {
            return R.drawable.star_multicolour;
        }
        int level = getStarLevel(star);
        return level == 0 ? 0 : starIcon[level - 1];
    }

    /**
     * True when star is exactly a threshold, i.e. the last feed reached a new level.
     */
    public static boolean showStarDialog(int star) {
        for (int i = 0; i < starLevel.length; i++) {
            if (star == starLevel[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The level icon of user: the multicolour star for the staff account, else its star icon.
     */
    public static int getLevelIcon(AVUser user) {
        if (user.getInt("userId") == STAFF_USER_ID) {
            return R.drawable.star_multicolour;
        }
        return getStarIcon(user.getInt("star"));
    }

    /**
     * Logs the user out and opens the login screen on a cleared task.
     */
    public static void userLogout(Context context) {
        AVUser.logOut();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
