/*
 * Dialog that describes one star level passed in by the caller, with a toggle to an explanation
 * list. initView shows the level's icon and text, treating -1 as a special tier with fixed text
 * instead of a computed level. Tapping the show-explain text swaps between that view and the
 * explain text with its StarInfoAdapter list. The ok text only dismisses the dialog.
 */
package com.oblevik.pet.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevik.pet.R;
import com.oblevik.pet.adapter.StarInfoAdapter;
import com.oblevik.pet.utils.UserUtil;

/**
 * 等级详细页
 */
public class StarInfoDialog extends Dialog {

	private int star;

	public StarInfoDialog(Context context, int star) {
		super(context, R.style.generalDialog);
		mContext = context;
		this.star = star;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_star_info);
		initView();
	}

	private void initView() {
		StarInfoAdapter adapter = new StarInfoAdapter(mContext);
		starImg = (ImageView) findViewById(R.id.iv_star);
		listview = (ListView) findViewById(R.id.lv_star);
		listview.setAdapter(adapter);
		explainTxt = (TextView) findViewById(R.id.tv_explain);
		levelTxt = (TextView) findViewById(R.id.tv_star_level);
		// -1 skips UserUtil.getStarLevel, but its icon still comes from getStarIcon(-1) below.
		if(star == -1){
			levelTxt.setText("神秘彩星\n村委会成员专属");
		}else{
			levelTxt.setText("level:" + UserUtil.getStarLevel(star));
		}
		
		TextView showExplainTxt = (TextView) findViewById(R.id.tv_show_explain);
  		showExplainTxt.setOnClickListener(showExplainListener);
		starImg.setImageResource(UserUtil.getStarIcon(star));
		TextView okTxt = (TextView) findViewById(R.id.tv_ok);
		okTxt.setOnClickListener(cancel);
	}
	/**
	 * Records which of the two view groups is showing; false means the icon and level text are
	 * visible.
	 */
	private boolean showExplainList = false;
	private TextView explainTxt;
	private TextView levelTxt;
	private ListView listview;
	private ImageView starImg;
	private View.OnClickListener showExplainListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// Each tap flips the flag, shows one group and hides the other.
        	if(showExplainList){
        		showExplainList = false;
        		explainTxt.setVisibility(View.GONE);
        		listview.setVisibility(View.GONE);
        		starImg.setVisibility(View.VISIBLE);
        		levelTxt.setVisibility(View.VISIBLE);
        	}else{
        		showExplainList = true;
        		explainTxt.setVisibility(View.VISIBLE);
        		listview.setVisibility(View.VISIBLE);
        		starImg.setVisibility(View.GONE);
        		levelTxt.setVisibility(View.GONE);
        	}
        }
	};
	
	private View.OnClickListener cancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
    
    private Context mContext;
}
