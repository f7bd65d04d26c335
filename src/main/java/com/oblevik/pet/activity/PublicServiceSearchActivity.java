/*
 * A search screen with the de_pub_search layout and no title, whose only setup is routing the
 * volume keys.
 */
package com.oblevik.pet.activity;

import android.media.AudioManager;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

public class PublicServiceSearchActivity extends ActionbarBaseActivity {

	@Override
	protected int initLayout() {
		return R.layout.de_pub_search;
	}

	@Override
	protected String setTitle() {
		return null;
	}

	@Override
	protected void initialize() {
		// While this screen is in front, the volume keys change the music stream rather than the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
}
