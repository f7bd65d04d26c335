/*
 * Runs an APK download as a started, unbound service and reports its status by broadcast.
 * onStartCommand takes the url and target path from a START_DOWNLOAD intent and queues one
 * high-priority request on a single-thread ThinDownloadManager. The listener callbacks then reuse
 * one status intent whose "progress" extra carries a percent, 200 on completion or 201 on failure.
 * Destroying the service cancels the queued request.
 */
package com.oblevik.pet.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

/**
 * 下载apk
 */
public class DownloadService extends Service implements
		DownloadStatusListenerV1 {

	private ThinDownloadManager downloadManager;
	/**
	 * Id returned by add(); 0 means nothing was queued, so onDestroy skips the cancel.
	 */
	private int downloadId = 0;
	/**
	 * Max no. of download threads running simultaneously
	 */
	private static final int DOWNLOAD_THREAD_POOL_SIZE = 1;

	private Intent statusIntent;
	
	/**
	 * Last percent broadcast; because it starts at 0, a 0 percent report is never sent.
	 */
	private int lastProgress = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			// A null intent, or one without this action, queues nothing.
			if (intent.getAction().equals("com.oblevik.pet.ACTION_START_DOWNLOAD")) {
				String absolutePath = intent.getStringExtra("absolutePath");
				String url = intent.getStringExtra("url");
				startDownload(absolutePath, url);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startDownload(String absolutePath, String url) {
		if (absolutePath != null && url != null) {
			Uri downloadUri = Uri.parse(url);
	        Uri destinationUri = Uri.parse(absolutePath);
	        DownloadRequest request = new DownloadRequest(downloadUri)
	                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
	                .setStatusListener(this);
	        // A new manager is created for each request, and this service is the status listener,
	        // so the callbacks below receive its events.
	        downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
			downloadId = downloadManager.add(request);
			// Built only after a request is queued; the listener callbacks write into it and
			// assume it exists.
			statusIntent = new Intent();
			statusIntent.setAction("com.oblevik.pet.ACTION_DOWNLOAD_STATUS");
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloadId != 0 && downloadManager != null) {
			downloadManager.cancel(downloadId);
		}
	}

	@Override
	public void onDownloadComplete(DownloadRequest downloadRequest) {
		statusIntent.putExtra("progress", 200);
		sendBroadcast(statusIntent);
	}

	@Override
	public void onDownloadFailed(DownloadRequest downloadRequest,
			int errorCode, String errorMessage) {
		statusIntent.putExtra("progress", 201);
		sendBroadcast(statusIntent);
	}

	@Override
	public void onProgress(DownloadRequest downloadRequest,
			long totalBytes, long downloadedBytes, int progress) {
		
		// Broadcasts only when the percent changes, so many byte-level callbacks at 42% yield a
		// single broadcast.
		if(progress!=lastProgress){
			statusIntent.putExtra("progress", progress);
			sendBroadcast(statusIntent);
			lastProgress = progress;
		}
	}

	

}
