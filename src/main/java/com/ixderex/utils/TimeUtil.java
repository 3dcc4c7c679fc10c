/*
 * Formats and parses times with SimpleDateFormat, and keeps a server-supplied timestamp in
 * preferences so that currentTimeMillis can report it instead of the device clock.
 * setCurrentTimeMillis must run first for that to happen; until then, or without an engine
 * context, the device time is used. The stored value is returned as saved, with no time added for
 * what has elapsed since it was stored.
 */
package com.ixderex.utils;

import android.content.Context;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.PreferencesHelper;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	public static String format(long timeMillis, String format) {
		Date date = new Date(timeMillis);
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}

	public static long parse(String str, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		try {
			if (TextUtil.isEmpty(str)) {
				// Empty input and unparseable text both return 0, the same value as the epoch
				// itself.
				return 0;
			}
			return format.parse(str).getTime();
		} catch (ParseException e) {
		}
		return 0;
	}

	public static String toGMTString(long time) {
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.US);
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss", symbols);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// US symbols keep day and month names in English; time 0 gives "Thu, 01 Jan 1970 00:00:00
		// GMT".
		StringBuilder builder = new StringBuilder(format.format(time));
		builder.append(" GMT");
		return builder.toString();
	}
	
	public static String FORMAT = "mm:ss";

	/***
	 * 网络时间
	 */
	private final static String SAVE_SERVER_TIME = "save_server_time";

	/**
	 * 保存从服务器上获得的网络时间
	 */
	public static void setCurrentTimeMillis(long timeMillis) {
		Context context = SDKEngine.getInstance().getContext();
		// Zero or negative times are not stored.
		if (null != context && timeMillis > 0) {
			PreferencesHelper.getPreferences(context).setLong(SAVE_SERVER_TIME,
					timeMillis);
			LogUtil.d("LogUtil", "系统当前时间是：" + TimeUtil.format(timeMillis, "yyyy-MM-dd HH:mm:ss"));
		}
	}

	/**
	 * 获得保存的网络时间, 如没有保存，则返回手机时间
	 * 
	 * @return
	 */
	public static long currentTimeMillis() {
		long timeMillis = System.currentTimeMillis();
		LogUtil.d("LogUtil", "手机当前时间是：" + TimeUtil.format(timeMillis, "yyyy-MM-dd HH:mm:ss"));
		Context context = SDKEngine.getInstance().getContext();
		if (null != context) {
			long serverTime = PreferencesHelper.getPreferences(context)
					.getLong(SAVE_SERVER_TIME);
			// Only a positive stored value replaces the device time.
			if (serverTime > 0) {
				timeMillis = serverTime;
				LogUtil.d("LogUtil", "系统当前时间是：" + TimeUtil.format(timeMillis, "yyyy-MM-dd HH:mm:ss"));
			}
		}
		return timeMillis;
	}

}
