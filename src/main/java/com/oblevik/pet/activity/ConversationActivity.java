/*
 * Shows the conversation layout under the title 聊天中 and resets the stored instant-message badge
 * count to 0 each time the screen is initialized.
 */
package com.oblevik.pet.activity;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;
import com.oblevik.pet.utils.PrefUtil;

/**
 * 聊天记录
 * 
 */
public class ConversationActivity extends ActionbarBaseActivity{
	
	@Override
	protected int initLayout() {
		return R.layout.fragment_conversation;
	}
	
    @Override
    protected void initialize() {
    	PrefUtil.setPrefInt(mContext, PrefUtil.BADGE_IM, 0);
    }

	@Override
	protected String setTitle() {
		return "聊天中";
	}
	
	
}
