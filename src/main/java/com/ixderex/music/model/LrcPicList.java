/*
 * Parses the response.docs array of a JSON reply into a list of LrcPic entries through JSONHelper,
 * after parserResponseHeader gets the chance to stop on an error. A missing response object is
 * caught and printed, leaving the list null.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LrcPicList extends BaseObject {

	private List<LrcPic> mItems;

	public long calculateMemSize() {
		return 0;
	}

	@Override
	protected void parse(JSONObject obj) {
		boolean errorFlag = parserResponseHeader(obj);
		if (errorFlag) {
			return;
		}
		
		try {
			JSONArray array = obj.getJSONObject("response").optJSONArray("docs");
			setItems(new JSONHelper<LrcPic>().parseJSONArray(array, new LrcPic()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<LrcPic> getItems() {
		return mItems;
	}
	
	private void setItems(List<LrcPic> items) {
		mItems = items;
	}
}
