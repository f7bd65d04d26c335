/*
 * Non-cancelable update prompt built from a version AVObject with versionName, updateContent,
 * minVersion and apkUrl fields. Tapping update starts DownloadService with the APK url and a cache
 * path. A receiver, registered from onStart to onStop, drives the progress bar from the service's
 * status broadcasts. A code of 200 installs the file and closes the dialog, 201 re-enables the
 * button, and cancel stops the service if a download was started.
 */
package com.oblevik.pet.ui.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.oblevik.pet.R;
import com.oblevik.pet.service.DownloadService;
import com.oblevik.pet.utils.CacheUtils;
import com.oblevik.pet.utils.VersionUtil;

/**
 * 版本更新
 */
public class UpdateVersionDialog extends Dialog {

	public UpdateVersionDialog(Context context, AVObject avObject) {
        super(context, R.style.generalDialog);
        mContext = context;
        this.versionInfo = avObject;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_versioninfo);
        // Back and outside taps are ignored, so the dialog closes through cancel or a finished
        // download.
        setCancelable(false);
        tvUpdate = (TextView) findViewById(R.id.tv_update);
        tvUpdate.setOnClickListener(startService);
        TextView lastVersion = (TextView) findViewById(R.id.tv_last_version);
        lastVersion.setText("当前版本 " + VersionUtil.getAppVersionName(mContext) + " 升级到 " + versionInfo.getString("versionName"));
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        tvContent.setText(versionInfo.getString("updateContent"));
        TextView tvCanel = (TextView) findViewById(R.id.tv_cancel);
        tvCanel.setOnClickListener(finish);
        numberProgressBar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
        // A warning appears when the installed version code is below minVersion.
        if(VersionUtil.getAppVersionCode(mContext) < versionInfo.getInt("minVersion")){
        	TextView warningTv = (TextView) findViewById(R.id.tv_warning);
        	warningTv.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Null until a download starts; cancel checks it to decide whether to stop the service, and
     * the receiver installs the file from it.
     */
    private String savePath;
    
    private View.OnClickListener startService = new View.OnClickListener() {
    	
        @Override
        public void onClick(View view) {
        	tvUpdate.setText("下载中");
        	// Disabled while downloading so a second tap can't start another request; a failure
        	// report re-enables it.
        	tvUpdate.setClickable(false);
            String apkUrl = versionInfo.getString("apkUrl");
            	// Keeps the text after the last slash. For a/b/pet.apk, lastIndexOf gives 3 and
            	// the name is pet.apk; with no slash, -1 + 1 = 0 keeps the whole url.
            	String apkName = apkUrl.substring(apkUrl.lastIndexOf("/")+1);
            	savePath = CacheUtils.getCacheFilePath(mContext, apkName);
                Intent intent = new Intent(mContext, DownloadService.class);
                intent.setAction("com.oblevik.pet.ACTION_START_DOWNLOAD");
                intent.putExtra("url", apkUrl);
                intent.putExtra("absolutePath", savePath);
                mContext.startService(intent);
                numberProgressBar.setVisibility(View.VISIBLE);
        }
    };
     
    private View.OnClickListener finish = new View.OnClickListener() {
    	
        @Override
        public void onClick(View view) {
        	if(savePath != null){
        		// Stopping the service makes its onDestroy cancel the queued download.
        		mContext.stopService(new Intent(mContext, DownloadService.class));
        	}
        	dismiss();
        }
    };
  
    BroadcastReceiver mReceiver  = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.oblevik.pet.ACTION_DOWNLOAD_STATUS")) {
				int progress = intent.getIntExtra("progress", 0);
				// Values from 1 to 100 are percentages; 0, the default for a missing extra, is
				// ignored.
				if(progress >0 && progress <= 100){
					numberProgressBar.setProgress(progress);
				}else{
					if(progress == 200){
						VersionUtil.installApk(mContext, savePath);
						mContext.stopService(new Intent(mContext, DownloadService.class));
						dismiss();
					}else if(progress == 201){
						tvUpdate.setText("更新");
						tvUpdate.setClickable(true);
						Toast.makeText(mContext, "下载失败,请检查网络", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};
    
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.oblevik.pet.ACTION_DOWNLOAD_STATUS");
		// Registered on the context passed in, which receives the broadcast the service sends
		// through its own context; onStop unregisters it on the same context.
		mContext.registerReceiver(mReceiver, intentFilter);
	}


	@Override
	protected void onStop() {
		super.onStop();
		mContext.unregisterReceiver(mReceiver);
	}
	

    private AVObject versionInfo;
    private Context mContext;
    private NumberProgressBar numberProgressBar;
    private TextView tvUpdate;

}
