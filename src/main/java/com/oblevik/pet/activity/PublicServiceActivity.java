/*
 * Shows a list screen with the de_pub_list layout and no title, and adds an action bar menu whose
 * add item opens PublicServiceSearchActivity.
 */
package com.oblevik.pet.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

public class PublicServiceActivity extends ActionbarBaseActivity {

	@Override
	protected int initLayout() {
		return R.layout.de_pub_list;
	}

	@Override
	protected String setTitle() {
		return null;
	}

	@Override
	protected void initialize() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.de_pa_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The add item opens the search screen, and the selection still goes on to the superclass.
		case R.id.action_bar_add:
			Intent search = new Intent(this, PublicServiceSearchActivity.class);
			startActivity(search);
			break;

		default:
			break;
		}
		// The superclass result is returned for every item, the add item included.
		return super.onOptionsItemSelected(item);
	}
}
