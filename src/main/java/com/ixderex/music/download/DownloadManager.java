/*
 * Gives one entry point over DownloadController: each method checks the music id, and for most
 * calls the bitrate, logs, then forwards to the controller. Bulk pause and resume read the full
 * entry list and call the single-entry methods for each entry, chosen by its status code.
 * Listeners added here are wrapped so their callbacks are posted to the SDK engine's handler, not
 * run on the thread that reports them. The flag that allows downloading off WiFi is static, so it
 * is shared by all instances, and DownloadReceiver reads it.
 */
package com.ixderex.music.download;

import android.content.Context;
import android.text.TextUtils;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.Music;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;

public class DownloadManager {
	
	private static DownloadManager instance;
	private DownloadController mDownloadController;
	
	public static final String DEFAULT_DOWNLOAD_BITRATE = "MP3-128K-FTD";
	
	/**高品质音乐比特率*/
	public static final String LOSSLESS_DOWNLOAD_BITRATE = "MP3-320K-FTD";
	
	private static String TAG = DownloadManager.class.getSimpleName();
	
	private static boolean continueDownload = false;
	
	/**
	 * Lazily creates the shared instance with the first Context given; once it exists, later
	 * contexts are ignored.
	 */
	public static DownloadManager getInstance(Context context) {
		if(instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}
	
	/**
	 * The controller is itself obtained as a singleton, and setThreadManager is called once each
	 * time a manager is built.
	 */
	protected DownloadManager(Context context) {
		mDownloadController = DownloadController.getInstance(context);
		mDownloadController.setThreadManager();
	}

	/**
	 * An invalid id returns silently, with no callback. The controller takes the file name first
	 * and the url last, unlike this method's order.
	 */
	public void addDownload(String url, long musicId, String bitrate, String mp3FileName) {
    	LogUtil.d(TAG, "in addDownload musicId = " + musicId+" bitrate = "+bitrate);
        if (!Music.isValidId(musicId)){
            return;
        }
        mDownloadController.addDownload(mp3FileName, musicId, bitrate, url);
	}
	
	/**
	 * Same id check as above; this overload passes no file name or track metadata.
	 */
	public void addDownload(long musicId, String bitrate, String url) {
		   LogUtil.d(TAG, "in addDownload musicId = " + musicId+" bitrate = "+bitrate);
	        if (!Music.isValidId(musicId)){
	            return;
	        }
	        mDownloadController.addDownload(musicId, bitrate, url);
	}
	
	/**
	 * Forwards to the controller in the order file name, id, title, artist, album, bitrate, url.
	 */
	public void addDownload(String url, long musicId, String bitrate, String mp3FileName,String trackTitle, String artist,String album) {
		LogUtil.d(TAG, "in addDownload musicId = " + musicId+" bitrate = "+bitrate);
		if (!Music.isValidId(musicId)){
			return;
		}
		mDownloadController.addDownload(mp3FileName, musicId, trackTitle, artist, album, bitrate, url);
	}
	
	/**
	 * Returns without effect when the controller field is null; otherwise the controller takes the
	 * new size.
	 */
	public void setMaxDownloadingSize(int maxSize){
		if(mDownloadController == null){
			return;
		}
		mDownloadController.setMaxDownloadingSize(maxSize);
		return;
	}

	/**
	 * Unlike the add methods, an empty bitrate is also rejected here, because the controller finds
	 * the entry by id and bitrate together.
	 */
	public void deleteDownload(long musicId, String bitrate) {
		LogUtil.d(TAG, "in deleteDownload musicId = "+musicId+" bitrate = "+bitrate);
		if(!Music.isValidId(musicId) || TextUtil.isEmpty(bitrate)) {
			return;
		}
		mDownloadController.deleteDownload(musicId, bitrate);
	}

	public void pauseDownload(long musicId, String bitrate) {
		LogUtil.d(TAG, "in pauseDownload musicId = "+musicId+" bitrate = "+bitrate);
		if(!Music.isValidId(musicId) || TextUtil.isEmpty(bitrate)) {
			return;
		}
		mDownloadController.pauseDownload(musicId, bitrate);
	}
	
	/**
	 * 全部暂停
	 */
	public void pauseAllDownload(){
		// Calls pauseDownload only for entries at status 190 or 192; an entry at 200, for example,
		// is skipped. Each call repeats the checks in pauseDownload, so an entry with an empty
		// bitrate is passed over there.
		List<DownloadEntry> infoList = getAllDownloadEntryInfo();
		if(null != infoList) {
			int status = 0;
			for (DownloadEntry downloadEntry : infoList) {
				status = downloadEntry.getDownloadStatus();
				// 190 pending, 192 running
				if(status == 192 || status == 190){
					pauseDownload(downloadEntry.getMusicId(), downloadEntry.getBitrate());
				}
			}
		}
	};
	
	

	public void resumeDownload(long musicId, String bitrate) {
		LogUtil.d(TAG, "in resumeDownload musicId = "+musicId+" bitrate = "+bitrate);
		if(!Music.isValidId(musicId) || TextUtil.isEmpty(bitrate)) {
			return;
		}
		mDownloadController.resumeDownload(musicId, bitrate);
	}
	
	
	/**
	 * 全部继续
	 */
	public void resumeAllDownload(){
		// Any status other than 200, 201 or 490 is resumed, so an entry at 190 or 192 is passed to
		// resumeDownload too; an entry at 200 is skipped.
		List<DownloadEntry> infoList = getAllDownloadEntryInfo();
		if(null != infoList) {
			int status = 0;
			for (DownloadEntry downloadEntry : infoList) {
				status = downloadEntry.getDownloadStatus();
				if(200 != status && 201 != status && 490 != status){
					resumeDownload(downloadEntry.getMusicId(), downloadEntry.getBitrate());
				}
			}
		}
	};
	
	/**
	 * 设置保存路径
	 * @param savePath
	 */
	public void setSavePath(String savePath){
		// Updates the static directory string and the stored preference; DOWNLOAD_DIRECTORY was
		// built at class load and keeps the earlier path.
		DownloadHelper.setDirPath(savePath);
	}
	
	/**
	 * Returns null for an invalid id or empty bitrate, before the controller is asked.
	 */
	public DownloadEntry getDownloadEntryInfo(long musicId, String bitrate) {
		LogUtil.d(TAG, "in getDownloadEntryInfo musicId = "+musicId+"bitrate:"+bitrate);
		if(!Music.isValidId(musicId) 
				|| TextUtils.isEmpty(bitrate)) {
			return null;
		}
		return mDownloadController.getDownloadEntry(musicId, bitrate);
	}

	public List<DownloadEntry> getAllDownloadEntryInfo(){
		return mDownloadController.getAllDownloadEntryInfo();
	}
	/**
	 * 同步拿去所有下载列表
	 * @return
	 */
	public List<DownloadEntry> getAllDownloadEntryInfoSync(){
		return mDownloadController.getAllDownloadEntryInfoSync();
	}
	/**
	 * 进度状态更新
	 * @param musicId
	 * @param listener
	 */
	public void addDownloadListener(long musicId, DownloadProgressListener listener){
		LogUtil.d(TAG, "in addListener musicId ="+musicId);
		if(!Music.isValidId(musicId) 
				|| listener == null) {
			return;
		}
		// Only the wrapper is handed to the controller, and it is registered under the music id
		// alone; the bitrate arrives in each callback.
		HandlerDownloadProgressListener l = new HandlerDownloadProgressListener(listener);
		mDownloadController.addListener(musicId, l);
	}
	
	/**
	 * 删除进度监听
	 * @param musicId
	 */
	public void deleteDownloadListener(long musicId) {
		LogUtil.d(TAG, "in deleteDownloadListener musicId ="+musicId);
		if(!Music.isValidId(musicId)) {
			return;
		}
		mDownloadController.removeListener(musicId);
		
	}
	
	public void closeDownloadDB(Context context){
	}
	
	public void openDownloadDB(Context context){
	}
	
	public void registerReceiver() {
		mDownloadController.registerReceiver();
	}
	
	public void unregisterReceiver() {
		mDownloadController.unregisterReceiver();
	}
	  
	// true keeps downloading when not on WiFi
	public void setCotinueDownload(boolean cotn){
        // Static, so the value holds across all instances and is read by DownloadReceiver on every
        // broadcast it gets.
        continueDownload = cotn;
	 }

	public boolean isContinueDownload() {
		return continueDownload;
	}

	/**
	 * Through the wrapper made in addDownloadListener, every method here runs on the SDK engine's
	 * handler.
	 */
	public interface DownloadProgressListener{
		
		public void onDownloadStatusChanged(long musicId, String bitrate, int status);
		
		public void onDownloadProgressChanged(long musicId, String bitrate, long currentBytes, long totalBytes);
		
		public void onScanCompleted(long musicId, String bitrate);
		
	}
	
	/**
	 * Forwards callbacks to the SDK handler thread.
	 */
	private class HandlerDownloadProgressListener implements DownloadProgressListener{
		
		DownloadProgressListener listener;
		
		public HandlerDownloadProgressListener(DownloadProgressListener listener){
			this.listener = listener;
		}
		
		@Override
		public void onDownloadStatusChanged(final long musicId, final String bitrate, final int status) {
			LogUtil.d(TAG, "HandlerDownloadProgressListener onDownloadStatusChanged");
			// The arguments are final so the Runnable can capture them; the null check on the
			// listener runs later, on the handler's thread.
			SDKEngine.getInstance().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if(null != listener){
						listener.onDownloadStatusChanged(musicId, bitrate,  status);
					}
					
				}
			});
		}

		@Override
		public void onDownloadProgressChanged(final long musicId, final String bitrate, final long currentBytes, final long totalBytes) {
			LogUtil.d(TAG, "HandlerDownloadProgressListener onDownloadProgressChanged");
			SDKEngine.getInstance().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if(null != listener){
						listener.onDownloadProgressChanged(musicId, bitrate, currentBytes, totalBytes);
					}
				}
			});
		}

		@Override
		public void onScanCompleted(final long musicId, final String bitrate) {
			LogUtil.d(TAG, "HandlerDownloadProgressListener onScanCompleted");
			SDKEngine.getInstance().getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if(null != listener){
						listener.onScanCompleted(musicId, bitrate);
					}
				}
			});
		}
		
	}
}
