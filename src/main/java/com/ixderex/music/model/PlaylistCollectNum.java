/*
 * Builds a map from playlist id to like count out of an SNS reply's "object_list" array, after the
 * SNS header check allows parsing. Each element's "object_id" becomes the key and its "likes"
 * string, read as an integer, the value. The map stays null when the array is empty or missing.
 */
package com.ixderex.music.model;

import com.ixderex.java.HashMap;
import com.ixderex.utils.TextUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistCollectNum extends BaseObject {
	
	/**
	 * key:listId<br>
	 * value:collectNum<br>
	 */
	private Map<String, Integer> mNumMap;	

	public long calculateMemSize() {
		return 0;
	}

	@Override
	protected void parse(JSONObject json) {
		
		if(parserSNSResponseHeader(json)){
			return;
		}
		try {
			// getJSONArray throws when "object_list" is absent or not an array; the catch below
			// then leaves mNumMap null.
			JSONArray jsonArray = json.getJSONArray("object_list");
			if (null != jsonArray && jsonArray.length() > 0) {
				mNumMap = new HashMap<String, Integer>();
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject subJSONObject = jsonArray.getJSONObject(i);
					String id = subJSONObject.optString("object_id");
					String str=subJSONObject.optString("likes");
					// An empty "likes" counts as 0, while "12" gives 12.
					int num = TextUtil.isEmpty(str) ? 0 : Integer.parseInt(str);
					if (null != id) {
						// A repeated id replaces the earlier count, so the last occurrence wins.
						mNumMap.put(id, num);
					}
				}
			}
		} catch (JSONException e) { // 异常没有数据
			e.printStackTrace();
		}
	}
	
	public Map<String, Integer> getCollectNumMap() {
		return mNumMap;
	}

}
