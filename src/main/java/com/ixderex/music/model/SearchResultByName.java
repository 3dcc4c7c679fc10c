/*
 * Parses a track search result like SearchResult does, but builds plain Music items and applies no
 * channel or validity filtering. The constructor passes a null query.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultByName extends SearchResult {
	
	public SearchResultByName() {
		super(null);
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
			// The helper's result replaces mItems directly, so a null from the helper leaves
			// mItems null.
			mItems = new JSONHelper<Music>().parseJSONArray(docsArr, new Music());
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
