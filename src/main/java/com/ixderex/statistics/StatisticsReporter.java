/*
 * Posts a report string as the form parameter "reportData" to the given URL and returns the
 * integer "code" field of the JSON reply. It returns -1 when OAuth validation fails or when the
 * request or JSON parsing throws; StatisticsManager treats only 0 as success.
 */
package com.ixderex.statistics;

import android.content.Context;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.net.NetRequest;
import com.ixderex.music.oauth.OAuthManager;

import java.util.HashMap;

import org.json.JSONObject;

public class StatisticsReporter {

	public static int uploadReport(String url, String msg) {
		Context context = SDKEngine.getInstance().getContext();
		
		if (!OAuthManager.getInstance(context).validateOAuth(context)) {
			return -1;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("reportData", msg);
		try {
			String result = NetRequest.executeRequest(SDKEngine.getInstance().getContext(), url, params);
			JSONObject json = new JSONObject(result);
			if (null == json)
				return -1;
			return json.getInt("code");
		} catch (Exception e) {
			StatLog.logError("StatisticsReport",e.toString());
			return -1;
		}
	}

}
