/*
 * Holds one lyric search result: the query, the paging totals, and a list of LyricLink entries
 * that JSONHelper parses from the lrcys_list array. Unlike LyricLink, parse does no
 * response-header check here.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricLinkList extends BaseObject {

	public String mQuery;
	public String mTotal;
	public String mRnNum;

	public List<LyricLink> mItems;

	/**
	 * mItems is null until parse or setItems assigns it, so one of them must run before addItem.
	 */
	public void addItem(LyricLink item) {
		mItems.add(item);
	}

	public List<LyricLink> getItems() {
		return mItems;
	}

	public void setItems(List<LyricLink> items) {
		mItems = items;
	}

	public long calculateMemSize() {
		long size = 0;
		size += (mQuery == null ? 0 : mQuery.length())
				+ (mTotal == null ? 0 : mTotal.length())
				+ (mRnNum == null ? 0 : mRnNum.length());
		if (CollectionUtil.isEmpty(mItems)) {
			return size;
		}
		for (LyricLink item : mItems) {
			if (item != null) {
				size += item.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject obj) {
		mQuery = obj.optString("query");
		JSONObject pg = obj.optJSONObject("pages");
		// Without a pages object, mTotal and mRnNum keep their earlier values.
		if (pg != null) {
			mTotal = pg.optString("total");
			mRnNum = pg.optString("rn_num");
		}
		JSONArray array = obj.optJSONArray("lrcys_list");
		setItems(new JSONHelper<LyricLink>().parseJSONArray(array,new LyricLink()));
	}

}
