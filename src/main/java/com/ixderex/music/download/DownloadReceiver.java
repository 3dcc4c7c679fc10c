/*
 * On each broadcast, pauses every pending or running download when NetworkUtil reports no WiFi and
 * the manager's continue-download flag is false. The manager singleton is fetched from the
 * received context, so a broadcast can create it.
 */
package com.ixderex.music.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;

public class DownloadReceiver extends BroadcastReceiver {
	/**
	 * TAG for debug
	 */
	private static final String TAG = DownloadReceiver.class.getSimpleName();

	private DownloadManager mDownloadManager;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		mDownloadManager = DownloadManager.getInstance(context);
		boolean isWifiDown = NetworkUtil.isWifi(context);
		boolean isNtContinue = mDownloadManager.isContinueDownload();
		if(!isWifiDown && !isNtContinue){
			LogUtil.w(TAG, "Non WIFI environment suspended Download.");
			// pause all download;
			mDownloadManager.pauseAllDownload();
		}

	}

}
