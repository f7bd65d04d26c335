/*
 * A settings screen that shows the app version name and has four rows: logout, about, version
 * check and feedback. All four rows share one click listener, which picks the action by view id;
 * two of the actions open other screens.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.utils.UserUtil;
import com.oblevik.pet.utils.VersionUtil;

public class SetActivity extends ActionbarBaseActivity {

	@Override
	protected int initLayout() {
		return R.layout.activity_set;
	}

	@Override
	protected void initialize() {
		LinearLayout logoutLay = (LinearLayout) findViewById(R.id.lay_logout);
		logoutLay.setOnClickListener(clickListener);

		LinearLayout aboutLay = (LinearLayout) findViewById(R.id.lay_about);
		aboutLay.setOnClickListener(clickListener);

		LinearLayout checkVersionLay = (LinearLayout) findViewById(R.id.lay_check_version);
		checkVersionLay.setOnClickListener(clickListener);

		LinearLayout feedbackLay = (LinearLayout) findViewById(R.id.lay_feedback);
		feedbackLay.setOnClickListener(clickListener);

		TextView versionTxt = (TextView) findViewById(R.id.tv_cur_version);
		// The version text is read once, when the screen is set up.
		versionTxt.setText(VersionUtil.getAppVersionName(mContext));
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The rows are told apart by id, so a new row needs both a listener in initialize and
			// a case here.
			switch (v.getId()) {
			case R.id.lay_logout:
				// The logout work is left to UserUtil; this screen stays open.
				UserUtil.userLogout(mContext);
				break;
			case R.id.lay_about:
				startActivity(new Intent().setClass(SetActivity.this,
						AboutActivity.class));
				break;
			case R.id.lay_check_version:
				// This screen, the application and appAction go to the version check, with true as
				// the last argument.
				VersionUtil.checkVersion(SetActivity.this, getApplication(),
						appAction, true);
				break;
			case R.id.lay_feedback:
				startActivity(new Intent().setClass(SetActivity.this,
						FeedBackActivity.class));
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected String setTitle() {
		return getString(R.string.title_setting);
	}
}
