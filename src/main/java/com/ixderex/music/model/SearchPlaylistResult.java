/*
 * Holds a playlist search result: the query, the total reported by the server and the playlists.
 * parse builds each docs entry as a SearchPlaylist, then drops the entries that fail isValidFlag.
 * calculateMemSize sums the lengths of the strings and the sizes of the items.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlaylistResult extends BaseObject {
	public String mQuery;
	public String mRsWords;
	public String mCount;

	public List<PlaylistItems> mItems;

	public SearchPlaylistResult(String query) {
		super();
		this.mQuery = query;
		this.mItems = new ArrayList<PlaylistItems>();
	}

	@Override
	public String toString() {
		return "SearchResult [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mQuery="
				+ mQuery + ", mRsWords=" + mRsWords + ", mCount=" + mCount + ", \r\nmItems=" + mItems
				+ "]\r\n";
	}

	/**
	 * The size is a rough count of characters, not bytes. Null strings and null items add nothing.
	 */
	public long calculateMemSize() {
		long size = 0;
		size += (null == mQuery ? 0 : mQuery.length());
		size += (null == mRsWords ? 0 : mRsWords.length());
		size += (null == mCount ? 0 : mCount.length());

		if (!CollectionUtil.isEmpty(mItems)) {
			for (PlaylistItems obj : mItems) {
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
			mItems = new JSONHelper<PlaylistItems>().parseJSONArray(docsArr, new SearchPlaylist());
			if (null != mItems) {
				// Removal goes through the iterator so the list can shrink while it is being
				// walked. Each item is cast to SearchPlaylist to reach isValidFlag.
				for (Iterator<PlaylistItems> it = mItems.iterator(); it.hasNext();) {
					if (!((SearchPlaylist) it.next()).isValidFlag()) {
						it.remove();
					}
				}
				// A result with no surviving playlists is stored as null and not as an empty list,
				// so callers must check for null.
				if (mItems.isEmpty()) {
					mItems = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
