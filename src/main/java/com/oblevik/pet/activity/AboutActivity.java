/*
 * Shows the installed app's version name on an about screen, using the layout and title that
 * initLayout and setTitle give the base activity.
 */
package com.oblevik.pet.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

public class AboutActivity extends ActionbarBaseActivity {

    @Override
    protected void initialize() {
        TextView curVersion=(TextView) findViewById(R.id.tv_cur_version);
        PackageManager pm = getPackageManager();
        try {
            // Flags 0 asks for no extra package data; if the lookup fails, only the stack trace is
            // printed and the label keeps its layout text.
            PackageInfo packInfo = pm.getPackageInfo(getPackageName(),0);
            curVersion.setText("版本： "+packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected int initLayout() {
        return R.layout.activity_about;
    }
    
    @Override
    protected String setTitle() {
        return getString(R.string.title_about);
    }

}
