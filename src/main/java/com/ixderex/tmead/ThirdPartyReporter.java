/*
 * Sends GET requests to tracking URLs in the background and keeps a persistent count of failed
 * URLs to send again later. report() queues a ReportTask on one single-thread executor, and the
 * task requests the URL through checkUrl. On any result other than 0 it queues a RetryTask that
 * increments that URL's counter in SharedPreferences. A Handler timer queues flushTask 20 seconds
 * after the singleton is built and every 30 minutes after that; flushTask calls report() once per
 * recorded failure and then clears the store.
 */
package com.ixderex.tmead;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.net.NetRequest;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThirdPartyReporter {
	
	/**
	 * Volatile, so the unlocked read in getInstance sees a fully constructed object.
	 */
	public static volatile ThirdPartyReporter instance;
	
	/**
	 * Guards the failure store shared by RetryTask and flushTask.
	 */
	private final Object lock = new Object();

	Executor executor;
	Context context;
	
	private SharedPreferences prefs;
	
	private ThirdPartyReporter() {
		context = SDKEngine.getInstance().getContext();
		// A single thread means tasks never overlap. flushTask's clear() always finishes before
		// the reports it queued can run, so their new failures are counted again in the emptied
		// store.
		executor = Executors.newSingleThreadExecutor();
		if(prefs == null && context != null) {
			prefs = context.getSharedPreferences("ThirdPartyReporterSP", Context.MODE_PRIVATE);
		}
		// retryHandler and flushTask are field initializers, which run before this constructor
		// body, so the handler already exists here.
		retryHandler.sendEmptyMessageDelayed(0, 20 * 1000);
	}
	
	public static ThirdPartyReporter getInstance() {
		if(null != instance)
			return instance;
		ThirdPartyReporter created;
		// Double-checked locking: only the first caller to get the lock builds the instance, and
		// later callers return the shared one without locking.
		synchronized (ThirdPartyReporter.class) {
			if(null == instance)
				instance = new ThirdPartyReporter();
			created = instance;
		}
		return created;
	}
	
	public void report(String url) {
		//上报请求
		try {
			// Null, empty or whitespace-only URLs are dropped without being queued.
			if(url == null || TextUtils.isEmpty(url.trim()))
				return;
			ReportTask reportTask = new ReportTask();
			reportTask.setUrl(url);
			executor.execute(reportTask);
		} catch (Throwable e) {
		}
	}
	
	private class ReportTask implements Runnable {
		
		private String url;
		
		public void setUrl(String url){
			this.url = url;
		}

		@Override
		public void run() {
			try {
				// URLs without an http or https scheme are ignored entirely, and no retry is
				// recorded for them.
				if(!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))){
					long currentTime = System.currentTimeMillis();
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putLong("time", currentTime);
					
					int errorCode = checkUrl(context, url);
					
					ReportResult result = new ReportResult();
					result.setErrorCode(errorCode);
					result.setBundle(bundle);
					handleResponse(result);
				}
			} catch (Throwable e) {
			}
		}
		
		private void handleResponse(ReportResult result) {
			try {
				String url1 = result.getBundle().getString("url");
				long time = result.getBundle().getLong("time");
				int errorCode = result.getErrorCode();
				LogUtil.d("ThirdPartyReporter", " [handleResponse] url " + url1 + " time" + time);
				LogUtil.d("ThirdPartyReporter", " [handleResponse] errorCode " + errorCode);
				// checkUrl only returns 0 or -1, so any failure, redirect loop or non-200 status
				// lands here.
				if(errorCode != 0) {
					LogUtil.e("ThirdPartyReporter", " [handleResponse] 上报失败！！！存下来下次再报！");
					RetryTask task = new RetryTask();
					task.setKey(url1);
					executor.execute(task);
				}
			} catch (Throwable e) {
				
			}
		}

	}
	
	private class ReportResult {
		
		Bundle bundle;
		
		int errorCode =  -1;
		
		public void setBundle(Bundle bundle) {
			this.bundle = bundle;
		}
		
		public Bundle getBundle() {
			return bundle;
		}
		
		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}
		
		public int getErrorCode() {
			return errorCode;
		}
	}
	
	//上报失败后，累加该url的失败次数，等待下次重报
	private class RetryTask implements Runnable {
		
		private String key;

		@Override
		public void run() {
			synchronized (lock) {
				try {
					if(key != null && prefs != null) {
						// Example: a URL that has failed twice holds 2, and this failure stores 3.
						int fails = prefs.getInt(key, 0);
						fails++;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(key, fails);
						editor.commit();
					}
				} catch(Exception e) {
					
				}
			}
		}
		
		public void setKey(String key) {
			this.key = key;
		}
	}
	
	//重试Task，每隔30分钟重试一次
	private Runnable flushTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				synchronized (lock) {
					if(prefs != null) {
						Map<String,?> keys = prefs.getAll();
						for(Map.Entry<String, ?> entry : keys.entrySet()) {
							try {
								String key = entry.getKey();
								// A value that is not an Integer throws ClassCastException, which
								// is caught for that entry; the clear below then removes it
								// anyway.
								Integer fails = (Integer) entry.getValue();
								if(fails == null)
									continue;
								// Example: a stored count of 3 queues three separate reports of
								// that URL.
								for(int i = 0; i < fails; i++) {
									report(key);
								}
							} catch(Exception e) {
								
							}
						}
						prefs.edit().clear().commit();
					}
				}
			} catch(Exception e) {
				
			}
		}
	};
	
	/**
	 * Built with no explicit Looper, so it binds to the Looper of the thread that first calls
	 * getInstance, and that thread must have one.
	 */
	private Handler retryHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(executor != null) {
				executor.execute(flushTask);
			}
			// Reschedules itself every 1,800,000 ms, even when executor is null.
			retryHandler.sendEmptyMessageDelayed(0, 30 * 60 * 1000);
			return true;
		}
	});
	
	/**
	   * Requests the url, following 302 redirects.
	   *
	   * @return 0 on HTTP 200, -1 otherwise
	   */
	  private int checkUrl(Context context, String url) {
	    return checkUrl(context, url, new HashSet<String>());
	  }

	  private int checkUrl(Context context, String url, Set<String> visited) {
	    // The visited set stops redirect loops. Example: A gives 302 to B, B gives 302 back to A,
	    // and the second visit of A returns -1.
	    if (!visited.add(url)) {
	      return -1;
	    }
	    HttpURLConnection connection = null;
	    int errorCode = -1;
	    String redirectUrl = null;
	    try {
	      connection = NetRequest.openGetConnection(context, url);
	      errorCode = connection.getResponseCode();
	      if (errorCode == 200) {
	        return 0;
	      } else if (errorCode == 302) {
	        redirectUrl = connection.getHeaderField("Location");
	      } else {
	        return -1;
	      }
	    } catch (Exception e) {
	      errorCode = -1;
	    } finally {
	      if (null != connection) {
	        connection.disconnect();
	      }
	    }

	    // A 302 without a usable Location header ends with -1.
	    if (!TextUtil.isEmpty(redirectUrl)) {
	      return checkUrl(context, redirectUrl, visited);
	    }

	    return -1;
	  }

}
