/*
 * Parses one playlist search hit into title, id, description, author, two cover URLs and a list of
 * service flags. isValidFlag then uses those flags and the app key to decide whether this client
 * may show the playlist.
 */
package com.ixderex.music.model;

import com.ixderex.music.SDKEngine;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPlaylist extends PlaylistItems {
	
	private List<String> mServiceFlag;

	@Override
	protected void parse(JSONObject object) {
		if (parserResponseHeader(object)) {
			return;
		}
		mTitle = object.optString("Name");
		mListid = object.optString("StationID");
		mDescription = object.optString("Description");
		mModifyDate = object.optString("ModifyDate");
		mAuthor = object.optString("Author");
		if(object.has("Attribute")){
			JSONObject attrObject = object.optJSONObject("Attribute");
			
			mPic_300 = ImageUtil.createImageUrl(attrObject.optString("JPG-320X320-STATION"));
			mPic_w300 = ImageUtil.createImageUrl(attrObject.optString("JPG-600X600-STATION"));
		}
		
		// ServiceFlag may be an array or a single string. Both forms are normalised into a list,
		// and empty entries are dropped.
		if (object.has("ServiceFlag")) {
			JSONArray array = object.optJSONArray("ServiceFlag");
			if (array == null) {
				array = new JSONArray();
				if (object.opt("ServiceFlag") instanceof String) {
					array.put(object.optString("ServiceFlag"));
				}
			}
			mServiceFlag = new ArrayList<String>();
			for (int i = 0, size = array.length(); i < size; i++) {
				String flag = array.optString(i);
				if (!TextUtil.isEmpty(flag)) {
					mServiceFlag.add(flag);
				}
			}
		}
	}

	/**
	 * "AT" admits the playlist for any key. Any other flag admits it when the app key starts with
	 * the uppercased flag; flag "ab" matches a key beginning "AB". When no ServiceFlag was parsed,
	 * the result is false.
	 */
	public boolean isValidFlag() {
		boolean isSupport = false;
		
		if (null != mServiceFlag) {
			for (String flag : mServiceFlag) {
				if ("AT".equals(flag)) {
					isSupport = true;
					break;
				} else if (SDKEngine.getInstance().getAppkey().startsWith(flag.toUpperCase())) {
					isSupport = true;
					break;
				}
			}
		}
		
		return isSupport;
	}

}
