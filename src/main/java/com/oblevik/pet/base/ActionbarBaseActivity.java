/*
 * Base for activities with a custom action bar that holds a back button, a title and a right-hand
 * icon. onCreate configures the support action bar and inflates the subclass layout from
 * initLayout. It then fills the shared fields, wires back to finish and sets the title from
 * setTitle. Only after that does it call initialize, so subclasses can use every field there.
 * Pause and resume are reported to AVAnalytics, and onDestroy unregisters from the default
 * EventBus.
 */
package com.oblevik.pet.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.R;
import com.oblevik.pet.remote.AppAction;

import de.greenrobot.event.EventBus;

public abstract class ActionbarBaseActivity extends AppCompatActivity {

	protected ActionBar actionBar;
	protected TextView barTitle;
	protected ImageView barBackBtn;
	protected ImageView barRightMenu;
	protected Context mContext;
	protected AVUser currentUser;
	protected View actionbarView;
	public AppAction appAction;
	public PetApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getSupportActionBar returns null when the theme has no action bar, so subclasses need a
		// theme that supplies one for these calls.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionbarView = LayoutInflater.from(this).inflate(R.layout.actionbar_view, null);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionbarView);
		setContentView(initLayout());
		mContext = this;
		currentUser = AVUser.getCurrentUser(AVUser.class);
		application = (PetApplication) getApplication();
		appAction = application.getAppAction();
		barRightMenu = (ImageView) actionbarView.findViewById(R.id.bar_right_icon);
		barTitle = (TextView) actionbarView.findViewById(R.id.bar_title);
		barBackBtn = (ImageView) actionbarView.findViewById(R.id.bar_back);
		barBackBtn.setOnClickListener(finishListener);
		// setTitle may return null, as PetActivityBase does, which leaves the title empty.
		barTitle.setText(setTitle());
		initialize();
		// Sets the enter animation; onPause sets the matching exit pair.
		overridePendingTransition(R.anim.dync_in_to_right, R.anim.dync_in_to_left);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
		overridePendingTransition(R.anim.dync_out_to_right, R.anim.dync_out_to_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the EventBus registration that subclasses such as PetActivityBase make during
		// initialize.
		EventBus.getDefault().unregister(this);
	}

	protected abstract int initLayout();

	protected abstract void initialize();

	protected abstract String setTitle();

	private View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};
}
