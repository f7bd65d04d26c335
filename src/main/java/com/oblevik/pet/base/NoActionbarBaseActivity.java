/*
 * Base for activities without an action bar. onCreate sets the layout from initLayout and fills
 * mContext, currentUser, application and appAction. It then calls initialize so subclasses can use
 * those fields, and finally applies the enter animation. Pause and resume are reported to
 * AVAnalytics, and onDestroy unregisters from the default EventBus.
 */
package com.oblevik.pet.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.R;
import com.oblevik.pet.remote.AppAction;

import de.greenrobot.event.EventBus;

public abstract class NoActionbarBaseActivity extends AppCompatActivity {

	protected Context mContext;
	protected AVUser currentUser;
	public AppAction appAction;
	public PetApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(initLayout());
		mContext = this;
		currentUser = AVUser.getCurrentUser(AVUser.class);
		application = (PetApplication) getApplication();
		appAction = application.getAppAction();
		initialize();
		overridePendingTransition(R.anim.dync_in_to_right, R.anim.dync_in_to_left);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
		// Applies the exit animation pair on every pause, not only when the activity finishes.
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
		EventBus.getDefault().unregister(this);
	}

	protected abstract int initLayout();

	protected abstract void initialize();
}
