/*
 * Holds a track search result: the query, the server's total, and the tracks, each parsed as a
 * SearchMusic and kept only if isValid passes. It also holds an optional matching artist and
 * album. calculateMemSize adds the lengths of the strings and the sizes of the nested objects.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends BaseObject {
	public String mQuery;
	public String mRsWords;
	public Artist mArtist;
	public Album mAlbum;
	public String mCount;

	public List<Music> mItems;

	public SearchResult(String query) {
		super();
		this.mQuery = query;
		this.mItems = new ArrayList<Music>();
	}

	@Override
	public String toString() {
		return "SearchResult [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mQuery="
				+ mQuery + ", mRsWords=" + mRsWords + ", mCount=" + mCount + ", \r\nmArtist=" + mArtist
				+ ", \r\nmAlbum=" + mAlbum + ", \r\nmItems=" + mItems + "]\r\n";
	}

	public void addItem(Music item) {
		mItems.add(item);
	}

	public List<Music> getItems() {
		return mItems;
	}

	/**
	 * The total is a character-count estimate. Null members count as zero.
	 */
	public long calculateMemSize() {
		long size = 0;
		size += (null == mQuery ? 0 : mQuery.length());
		size += (null == mRsWords ? 0 : mRsWords.length());
		size += (null == mArtist ? 0 : mArtist.calculateMemSize());
		size += (null == mAlbum ? 0 : mAlbum.calculateMemSize());
		size += (null == mCount ? 0 : mCount.length());

		if (!CollectionUtil.isEmpty(mItems)) {
			for (Music obj : mItems) {
				if (null != obj) {
					size += obj.calculateMemSize();
				}
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject object) {
		if (parserResponseHeader(object)) {
			return;
		}

		try {
			JSONObject response_obj = object.getJSONObject("response");
			mCount = response_obj.optString("numFound");
			JSONArray docsArr = response_obj.getJSONArray("docs");
			// mItems is replaced only when the helper returns a list. Otherwise it keeps its
			// earlier value, which is the empty list made by the constructor. Items rejected by
			// the channel rules or by isValid are left out.
			List<Music> list = new JSONHelper<Music>().parseJSONArray(docsArr, new SearchMusic());
			if (null != list) {
				mItems = new ArrayList<Music>();
				for (Music music : list) {
					if (music.isValid()) {
						mItems.add(music);
					}
				}
			}
			// The artist is parsed from its JSON text and the album from the object itself,
			// because the two classes are called with different argument types.
			if (response_obj.has("artist")) {
				JSONObject obj = response_obj.optJSONObject("artist");
				mArtist = new Artist();
				mArtist.parse(obj.toString());
			}
			if (response_obj.has("album")) {
				JSONObject obj = response_obj.optJSONObject("album");
				mAlbum = new Album();
				mAlbum.parse(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
