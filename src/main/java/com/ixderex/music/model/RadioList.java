/*
 * Holds a list of Radio categories parsed from the docs array under response after
 * parserResponseHeader is checked, each element handed to JSONHelper with a fresh Radio. mTotal
 * and mHavemore are read through getters but parse never sets them. calculateMemSize sums each
 * non-null radio's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家庭电台，场景广播电台
 */
public class RadioList extends BaseObject {

	public List<Radio> mItems; // 电台集合

	private int mTotal;

	private int mHavemore;

	public int getTotal() {
		return mTotal;
	}

	public int getHavemore() {
		return mHavemore;
	}

	public void addItem(Radio item) {
		mItems.add(item);
	}

	public List<Radio> getItems() {
		return mItems;
	}

	public void setItems(List<Radio> items) {
		this.mItems = items;
	}

	@Override
	public String toString() {
		return "RadioList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mTotal=" + mTotal + ", mHavemore="
				+ mHavemore + ", \r\n" + "mItems=" + mItems + "]\r\n";
	}

	public long calculateMemSize() {
		long memSize = 0;
		// A null or empty list gives 0.
		if (CollectionUtil.isEmpty(mItems))
			return memSize;
		for (Radio item : mItems) {
			if (item != null) {
				memSize += item.calculateMemSize();
			}
		}
		return memSize;
	}

	@Override
	protected void parse(JSONObject jobj) {
		if (parserResponseHeader(jobj))
			return;
		if (jobj.has("response")) {
			JSONObject jobjResponse = jobj.optJSONObject("response");
			// The docs array is read only when the key exists; otherwise mItems keeps its previous
			// value.
			if (jobjResponse.has("docs")) {
				JSONArray docsArray = jobjResponse.optJSONArray("docs");
				JSONHelper<Radio> radioJSONHelper = new JSONHelper<Radio>();
				mItems =radioJSONHelper.parseJSONArray(docsArray,new Radio());
			}
		}
	}
}
