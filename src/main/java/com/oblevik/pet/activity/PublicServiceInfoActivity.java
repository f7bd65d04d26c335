/*
 * A detail screen titled "详细" that shows the de_pub_account_info layout and sets nothing else up.
 */
package com.oblevik.pet.activity;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

public class PublicServiceInfoActivity extends ActionbarBaseActivity {

	@Override
	protected int initLayout() {
		return R.layout.de_pub_account_info;
	}
	
	@Override
	protected String setTitle() {
		return "详细";
	}

	@Override
	protected void initialize() {
	}
}
