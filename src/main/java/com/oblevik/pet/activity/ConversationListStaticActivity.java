package com.oblevik.pet.activity;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

/**
 * 会话列表, opened from MyActivity. The layout holds only the empty-list text.
 */
public class ConversationListStaticActivity extends ActionbarBaseActivity {

	@Override
	protected int initLayout() {
		return R.layout.activity_conversation_list;
	}

	@Override
	protected void initialize() {
	}

	@Override
	protected String setTitle() {
		return getString(R.string.main_title_conversation_list);
	}
}
