/*
 * Carries a lyric link read from response.docs.url after the header check in parserResponseHeader;
 * a missing response or docs prints the trace and leaves the link unset. mTitle and mArtist are
 * public and parse does not fill them.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricLink extends BaseObject {
	public String mTitle;
	public String mArtist;
	public String mLyricLink;

	public long calculateMemSize() {
		long size = 0;
		size += (mTitle == null ? 0 : mTitle.length())
				+ (mArtist == null ? 0 : mArtist.length())
				+ (mLyricLink == null ? 0 : mLyricLink.length());
		return size;
	}

	@Override
	protected void parse(JSONObject obj) {
		boolean errorFlag = parserResponseHeader(obj);
		if (errorFlag) {
			return;
		}
		try {
			obj = obj.getJSONObject("response");
			obj = obj.getJSONObject("docs");
			mLyricLink = obj.optString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
