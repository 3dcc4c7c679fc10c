/*
 * Holds album search results for the query passed to the constructor. After parserResponseHeader
 * is checked, numFound becomes mCount and each element of response.docs is parsed with a
 * SearchAlbum template into mAlbums. A missing response or docs throws JSONException, which is
 * printed and leaves mAlbums as it was. calculateMemSize adds the lengths of the three strings and
 * each album's estimate.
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
public class SearchAlbumResult extends BaseObject {

	public String mQuery;

	public String mRsWords;

	public String mCount;

	public List<Album> mAlbums;

	/**
	 * mAlbums starts as an empty list rather than null, so it is non-null until parse replaces it.
	 */
	public SearchAlbumResult(String query) {
		mQuery = query;
		mAlbums = new ArrayList<Album>();
	}

	@Override
	public String toString() {
		return "SearchResult [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mQuery=" + mQuery + ", mRsWords=" + mRsWords + ", mCount="
				+ mCount + ", \r\n" + "mAlbums=" + mAlbums + "]\r\n";
	}

	/**
	 * For example query "abc" and count "12" with no albums give 3 + 2 = 5.
	 */
	public long calculateMemSize() {
		long memSize = 0;
		memSize += mQuery == null ? 0 : mQuery.length();
		memSize += mRsWords == null ? 0 : mRsWords.length();
		memSize += mCount == null ? 0 : mCount.length();

		if (CollectionUtil.isEmpty(mAlbums))
			return memSize;
		for (Album item : mAlbums) {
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

			// getJSONArray throws when docs is missing, and the catch then leaves mAlbums
			// unchanged although mCount is already set.
			JSONArray jarray = jsonObject.getJSONArray("docs");
			JSONHelper<Album> searchAlbumJSONHelper = new JSONHelper<Album>();
			mAlbums = searchAlbumJSONHelper.parseJSONArray(jarray, new SearchAlbum());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
