/*
 * Parses a reply whose "response.docs" array becomes a list of Playlist categories through
 * JSONHelper, and sums their memory estimates. The header check runs first, and a true result
 * stops parsing with mItems left as it was. Without a "response" key the list is never assigned.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistCategoryList extends BaseObject {
	List<Playlist> mItems;
	
	public List<Playlist> getItems() {
		return mItems;
	}

	@Override
	public String toString() {
		return "PlaylistCategoryList [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", \r\nmItems="
				+ mItems + "]" + "\r\n";
	}
	
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtil.isEmpty(mItems)) {
			for (Playlist item : mItems) {
				size += item.calculateMemSize();
			}
		}
		return size;
	}
	
	@Override
	protected void parse(JSONObject json) {
		//解析响应头信息
		if(parserResponseHeader(json)) return;
		
		if(json.has("response")){
			JSONObject mResponse = json.optJSONObject("response");
			if(mResponse.has("docs")){
				JSONArray array=mResponse.optJSONArray("docs");
				mItems=new JSONHelper<Playlist>().parseJSONArray(array, new Playlist());
			}
		}
	}
}
