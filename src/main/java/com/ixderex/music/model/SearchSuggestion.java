/*
 * Holds autocomplete suggestions in three lists: track names, artist names and album names. parse
 * reads them from the facet_fields object under facet_counts. Each suggestion is a key of the
 * matching facet object, and the values are ignored.
 */
package com.ixderex.music.model;

import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestion extends BaseObject {
	public List<String> mItems;
	public List<String> mArtists;
	public List<String> mAlbums;

	public SearchSuggestion() {
		super();
	}

	@Override
	public String toString() {
		return "SearchSuggestionEx{" + "mItems=" + mItems + ", mArtists=" + mArtists + ", mAlbums=" + mAlbums + '}';
	}

	/**
	 * mItems exists only after parse has found item_name_auto, so calling this earlier throws.
	 */
	public void addItem(String item) {
		mItems.add(item);
	}

	public List<String> getItems() {
		return mItems;
	}

	public List<String> getArtists() {
		return mArtists;
	}

	public List<String> getAlbums() {
		return mAlbums;
	}

	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtil.isEmpty(mItems)) {
			for (String item : mItems) {
				if (null != item) {
					size += item.length();
				}
			}
		}

		if (!CollectionUtil.isEmpty(mArtists)) {
			for (String item : mArtists) {
				if (null != item) {
					size += item.length();
				}
			}
		}

		if (!CollectionUtil.isEmpty(mAlbums)) {
			for (String item : mAlbums) {
				if (null != item) {
					size += item.length();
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
			JSONObject suggestionObj = object.getJSONObject("facet_counts");
			JSONObject fieldsObj = suggestionObj.optJSONObject("facet_fields");
			// Without facet_fields, parse returns early and all three lists stay null.
			if (null == fieldsObj) {
				return;
			}

			JSONObject itemObj = fieldsObj.optJSONObject("item_name_auto");
			if (null != itemObj) {
				mItems = new ArrayList<String>();
				// Only the key names are collected, in the order the JSONObject iterator gives
				// them.
				Iterator<?> itemIt = itemObj.keys();
				while (itemIt.hasNext()) {
					mItems.add((String) itemIt.next());
				}
			}

			JSONObject artistObj = fieldsObj.optJSONObject("artist_name_auto");
			if (null != artistObj) {
				mArtists = new ArrayList<String>();
				Iterator<?> artistIt = artistObj.keys();
				while (artistIt.hasNext()) {
					mArtists.add((String) artistIt.next());
				}
			}

			JSONObject albumObj = fieldsObj.optJSONObject("album_name_auto");
			if (null != albumObj) {
				mAlbums = new ArrayList<String>();
				Iterator<?> artistIt = albumObj.keys();
				while (artistIt.hasNext()) {
					mAlbums.add((String) artistIt.next());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
