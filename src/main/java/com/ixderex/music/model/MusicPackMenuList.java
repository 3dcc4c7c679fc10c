/*
 * Parses a reply whose "response" object holds a "docs" array into a list of MusicPackMenu items
 * through JSONHelper, and sums the items' own memory estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicPackMenuList extends BaseObject {

	private List<MusicPackMenu> mItems;

	public List<MusicPackMenu> getItems() {
		return mItems;
	}

	/**
	 * Returns 0 when CollectionUtil reports the list empty, and otherwise the sum of each item's
	 * estimate.
	 */
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtil.isEmpty(mItems)) {
			for (MusicPackMenu item : mItems) {
				size += item.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject json) {
		// 解析响应头信息
		if (parserResponseHeader(json)) return;
		JSONObject bodyJsonObject = json.optJSONObject("response");
		if (null != bodyJsonObject) {
			JSONArray array = bodyJsonObject.optJSONArray("docs");
			mItems = new JSONHelper<MusicPackMenu>().parseJSONArray(array,
					new MusicPackMenu());
		}
	}

}
