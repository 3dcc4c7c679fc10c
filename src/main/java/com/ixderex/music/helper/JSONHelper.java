/*
 * Turns a JSON array into a list of model objects, each a fresh clone of the template parsed from
 * one array element.
 */
package com.ixderex.music.helper;

import com.ixderex.music.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper<T extends BaseObject> {

	public List<T> parseJSONArray(JSONArray ja, T emptyObject){

		// Null or empty input gives null, not an empty list.
		if (null == ja || 0 == ja.length())
			return null;

		List<T> returnList = new ArrayList<T>();
		int len = ja.length();
		JSONObject jo = null;
		@SuppressWarnings("unchecked")
		T item = (T) emptyObject.clone();

		for (int i = 0; i < len; i++) {
			jo = ja.optJSONObject(i);
			// Elements that are not objects still add an unparsed clone, so the list matches the
			// array's length.
			if (null != jo) {
				item.parse(jo.toString());
			}
			if (null != item) {
				returnList.add(item);
			}
			item = (T) emptyObject.clone();
		}

		return returnList;
	}
}
