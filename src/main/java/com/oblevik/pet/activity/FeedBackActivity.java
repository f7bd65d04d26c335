/*
 * Lets the user send text feedback tagged as a suggestion (type 1) or a problem (type 2). The text
 * goes through appAction.submitFeedback and is saved in the background. Text shorter than 8
 * characters is refused before anything is sent.
 */
package com.oblevik.pet.activity;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

/**
 * 反馈
 */
public class FeedBackActivity extends ActionbarBaseActivity {
    private static String TAG = FeedBackActivity.class.getSimpleName();
    private EditText feedbackEt;
    private RadioGroup radioGroup;
    private RadioButton suggestRb, bugRb;

    @Override
    protected int initLayout() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initialize() {
        radioGroup = (RadioGroup) findViewById(R.id.group_feedback);
        suggestRb = (RadioButton) findViewById(R.id.rb_suggest);
        bugRb = (RadioButton) findViewById(R.id.rb_bug);
        feedbackEt = (EditText) findViewById(R.id.et_feedback);
        // The submit button is wired here; its listener reads the text and radio choice when
        // tapped.
        Button subBtn = (Button) findViewById(R.id.btn_submit);
        subBtn.setOnClickListener(submitListener);
        // Preselecting the suggestion button means type is 1 unless the user picks the problem
        // button.
        suggestRb.setChecked(true);
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = feedbackEt.getText().toString();
            // The minimum counts characters of the string, so "好好好好好好好好" (8 characters) passes.
            if (content == null || content.length() < 8) {
                Toast.makeText(mContext, "反馈内容不能小于8个字", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // 1: 建议, 2: 问题
            int type = 0;
            if (radioGroup.getCheckedRadioButtonId() == suggestRb.getId())
                type = 1;
            else if (radioGroup.getCheckedRadioButtonId() == bugRb.getId())
                type = 2;

            // submitFeedback builds the object to store; saveInBackground sends it and reports
            // back through done.
            appAction.submitFeedback(content, type).saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        // On failure the text stays in the field so the user can submit again; no
                        // message is shown.
                        Log.e(TAG, "submit feedback error", e);
                    } else {
                        // The field is emptied only after the server confirms the save.
                        feedbackEt.setText("");
                        Toast.makeText(mContext,
                                "提交成功，感谢您的支持",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    @Override
    protected String setTitle() {
        return "意见反馈";
    }
}
