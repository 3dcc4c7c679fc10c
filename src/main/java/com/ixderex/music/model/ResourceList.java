/*
 * Turns the resource_list array of a response into one comma-separated string of object_id values,
 * after parserSNSResponseHeader is checked. calculateMemSize is that string's length, or 0 when it
 * is null.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源id列表
 */
public class ResourceList extends BaseObject {

	private String itemIds;

	public String getItemIds() {
		return itemIds;
	}

	@Override
	public String toString() {
		return "TagList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
				+ ", ItemIds=" + itemIds + "]";
	}

	public long calculateMemSize() {
		long memSize = 0;
		memSize = itemIds == null ? 0 : itemIds.length();
		return memSize;
	}

	@Override
	protected void parse(JSONObject jobj) {
		if (parserSNSResponseHeader(jobj))
			return;

		try {
			JSONArray array = jobj.getJSONArray("resource_list");
			if (null == array)
				return;
			// Each id is followed by a comma and the last comma is removed, for example ids 12 and
			// 34 give "12,34"; an element without object_id appends 0.
			StringBuilder builder = new StringBuilder();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject object = array.optJSONObject(i);
				builder.append(object.optInt("object_id")).append(",");
			}

			// An empty array leaves itemIds unchanged.
			if (builder.length() > 0)
				itemIds = builder.deleteCharAt(builder.length() - 1).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
