/*
 * Holds artist search results for the query passed to the constructor. After parserResponseHeader
 * is checked, numFound becomes mCount and each element of response.docs is parsed with a
 * SearchArtist template into mArtists. A missing response or docs throws JSONException, which is
 * printed and leaves mArtists as it was. calculateMemSize adds the lengths of the three strings
 * and each artist's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组合型对象：搜索结果
 * 
 * 
 */
public class SearchArtistResult extends BaseObject {

	public String mQuery;

	public String mRsWords;

	public String mCount;

	public List<Artist> mArtists;

	/**
	 * mArtists starts as an empty list rather than null, so it is non-null until parse replaces
	 * it.
	 */
	public SearchArtistResult(String query) {
		mQuery = query;
		mArtists = new ArrayList<Artist>();
	}

	@Override
	public String toString() {
		return "SearchResult [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mQuery=" + mQuery + ", mRsWords=" + mRsWords + ", mCount="
				+ mCount + ", \r\n" + "mArtists=" + mArtists + "]\r\n";
	}

	/**
	 * For example query "jay" and count "7" with no artists give 3 + 1 = 4.
	 */
	public long calculateMemSize() {
		long memSize = 0;
		memSize += mQuery == null ? 0 : mQuery.length();
		memSize += mRsWords == null ? 0 : mRsWords.length();
		memSize += mCount == null ? 0 : mCount.length();

		if (CollectionUtil.isEmpty(mArtists))
			return memSize;
		for (Artist item : mArtists) {
			if (null != item) {
				memSize += item.calculateMemSize();
			}
		}
		return memSize;
	}


	@Override
	protected void parse(JSONObject jobj) {
		if (parserResponseHeader(jobj))
			return;
		try {
			JSONObject jsonObject = jobj.getJSONObject("response");
			mCount = jsonObject.optString("numFound");

			// getJSONArray throws when docs is missing, and the catch then leaves mArtists
			// unchanged although mCount is already set.
			JSONArray jarray = jsonObject.getJSONArray("docs");
			JSONHelper<Artist> searchArtistJSONHelper = new JSONHelper<Artist>();
			mArtists = searchArtistJSONHelper.parseJSONArray(jarray, new SearchArtist());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
