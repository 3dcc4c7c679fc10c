/*
 * Parses a reply whose "response.docs" array holds categories into a list of FocusCategory, each
 * parsed by that class from its own array element, and estimates memory as the sum of the
 * categories' estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusCategoryList extends BaseObject {

	List<FocusCategory> mItems;
	
	public List<FocusCategory> getItems() {
		return mItems;
	}
	
	@Override
	public String toString() {
		return "FocusCategoryList [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription
				+ ", \r\nmItems=" + mItems + "]\r\n";
	}
	
	public long calculateMemSize() {
		long total = 0;
		if(CollectionUtil.isEmpty(mItems))
			return total;
		for(FocusCategory item : mItems){
			total += item.calculateMemSize();
		}
		return total;
	}

	@Override
	protected void parse(JSONObject jo) {
		// Unlike FocusCategory, this header check runs without first testing for a
		// "responseHeader" key, and a true result leaves mItems null.
		if (parserResponseHeader(jo))
			return;
		
		if (jo.has("response")) {
			JSONObject response = jo.optJSONObject("response");
			if (response.has("docs")) {
				JSONArray jsonArr = response.optJSONArray("docs");
				JSONHelper<FocusCategory> helper = new JSONHelper<FocusCategory>();
				mItems = helper.parseJSONArray(jsonArr, new FocusCategory());
			}
		}
	}
}
