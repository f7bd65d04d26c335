/*
 * Activity shown as a bottom option menu for one feed entry, built from the feedId, isDetail and
 * isMySelf extras. onCreate hides the options that don't apply and routes the remaining ones to
 * one shared click listener. That listener closes the menu, signals a delete through a local
 * broadcast, posts a comment event on EventBus, or opens DetailActivity for the feed; each path
 * ends with finish().
 */
package com.oblevik.pet.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.activity.DetailActivity;
import com.oblevik.pet.base.EventBase;

import de.greenrobot.event.EventBus;

/**
 * 主页更多选项
 */
public class ButtomSelectPop extends Activity {

	private View.OnClickListener clickEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_finish:
				finish();
				break;
			case R.id.tv_delete:// 删除
				Intent intentDel = new Intent("com.pet.delete.feed");
				LocalBroadcastManager.getInstance(ButtomSelectPop.this).sendBroadcast(intentDel);
				finish();
				break;
			case R.id.tv_comment:// 评论
				EventBus.getDefault().post(new EventBase(EventBase.CODE_COMMENT));
				finish();
				break;
			case R.id.tv_look:// 查看动态详情
				// finish() only schedules the close, so the activity can still start
				// DetailActivity below with the stored feedId.
				finish();
				Intent intent = new Intent();
				intent.putExtra("feedId", feedId);
				startActivity(intent.setClass(ButtomSelectPop.this, DetailActivity.class));
				break;
			}
		}
	};
	private String feedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_select);
		TextView commentTxt = (TextView) findViewById(R.id.tv_comment);
		TextView lookTxt = (TextView) findViewById(R.id.tv_look);
		TextView deleteTxt = (TextView) findViewById(R.id.tv_delete);
		TextView finishTxt = (TextView) findViewById(R.id.tv_finish);
		View commentDivider = findViewById(R.id.view);
		View lookDivider = findViewById(R.id.view2);

		feedId = getIntent().getStringExtra("feedId");
		boolean isDetail = getIntent().getBooleanExtra("isDetail", false);
		// A missing extra counts as the user's own entry, which hides the comment option.
		boolean targetIsMySelf = getIntent().getBooleanExtra("isMySelf", true);// 动态是否属于自己
		if (targetIsMySelf) {
			commentDivider.setVisibility(View.GONE);
			commentTxt.setVisibility(View.GONE);
			// With the comment row and its divider gone, the look row becomes the top row and
			// takes the rounded-top background.
			lookTxt.setBackgroundResource(R.drawable.fillet_top_left_right);
		}
		
		// In detail mode the look option and its divider are removed, and delete gets the white
		// background instead.
		if(isDetail){
			lookDivider.setVisibility(View.GONE);
			deleteTxt.setBackgroundResource(R.drawable.fillet_white_bg);
			lookTxt.setVisibility(View.GONE);
		}
		
		commentTxt.setOnClickListener(clickEvent);
		lookTxt.setOnClickListener(clickEvent);
		finishTxt.setOnClickListener(clickEvent);
		deleteTxt.setOnClickListener(clickEvent);
	}

}
