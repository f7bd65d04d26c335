/*
 * Dialog that describes the user's star progress, read from the current user's "star" count.
 * initView picks one of three states: no star yet, one post away from a level in
 * UserUtil.starLevel, or a congratulation with the go button hidden. The trackEvents flag, set by
 * that choice, decides whether the go and cancel buttons log analytics events.
 */
package com.oblevik.pet.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.AddFeedActivity;
import com.oblevik.pet.utils.PrefUtil;
import com.oblevik.pet.utils.UserUtil;
import com.oblevik.pet.utils.VersionUtil;

/**
 * 添加动态的时候点亮星星
 */
public class StarDialog extends Dialog {

	public StarDialog(Context context) {
		super(context, R.style.generalDialog);
        mContext = context;
    }
	
    @Override
   	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.dialog_star);
   		initView();
     }

    private void initView() {
    	
    	ImageView starImg = (ImageView) findViewById(R.id.iv_star);
    	TextView starTxt = (TextView) findViewById(R.id.tv_star_str);
    	TextView goTxt = (TextView) findViewById(R.id.tv_go);
    	TextView cancelTxt = (TextView) findViewById(R.id.tv_cancel);
  		goTxt.setOnClickListener(goAddFeed);
  		cancelTxt.setOnClickListener(cancel);
  		// This assumes a logged-in user, because getCurrentUser() is used without a null check
  		// here and below.
  		int curStar = AVUser.getCurrentUser().getInt("star");
  		if(curStar == 0){
  			starImg.setImageResource(R.drawable.star1);
  			starTxt.setText("只要发表三条动态就可以点亮星星啦");
  			// Stores the app version code under STAR_HINT when the zero-star hint is shown.
  			PrefUtil.setPrefInt(mContext, PrefUtil.STAR_HINT, VersionUtil.getAppVersionCode(mContext));
  			trackEvents = true;
  			return;
  		}
  		for (int i = 0; i < UserUtil.starLevel.length; i++) {
			// A level is one post away when star+1 equals an entry. For example, if starLevel[0]
			// were 3, a count of 2 matches at i = 0 and gets the light-up hint, while a match at a
			// later index gets the upgrade hint.
			if(AVUser.getCurrentUser().getInt("star")+1 == UserUtil.starLevel[i]){
				String hint;
				if(i == 0){
					hint = "再发表一条动态就能点亮星星啦!";
				}else{
					hint = "再发表一条动态就能升级星星啦!";
				}
				trackEvents = true;
				starImg.setImageResource(UserUtil.getStarIcon(curStar+1));
	    		starTxt.setText(hint);
				return;
			}
		}
  		// Reached when no level is one post away. A count equal to the first level reads as just
  		// lit and any other count as upgraded, and the dialog is reduced to a single confirm
  		// button.
  		String hint;
		if (AVUser.getCurrentUser().getInt("star") == UserUtil.starLevel[0]) {
			hint = "恭喜!您点亮了星星哦!再加把油,很快就能升级星星了";
		} else {
			hint = "恭喜!您的星星等级提升啦!";
		}
		trackEvents = false;
		starImg.setImageResource(UserUtil.getStarIcon(curStar));
		starTxt.setText(hint);
		goTxt.setVisibility(View.GONE);
		cancelTxt.setTextColor(mContext.getResources().getColor(R.color.bl_blue2));
		cancelTxt.setText("确定");
    }
	
	private boolean trackEvents;

	private View.OnClickListener goAddFeed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	mContext.startActivity(new Intent(mContext, AddFeedActivity.class).putExtra("isFromStarDialog", true));
        	if(trackEvents){
        		AVAnalytics.onEvent(mContext, "StarDialog", "GoToAdd");
        	}
            dismiss();
        }
    };
	private View.OnClickListener cancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	if(trackEvents){
        		AVAnalytics.onEvent(mContext, "StarDialog", "Dismiss");
        	}
            dismiss();
        }
    };
    private Context mContext;
}
