/*
 * Holds one radio category with its channels, parsed from either a full response or a bare
 * category object. When the docs value under response is an object, it replaces the input, and
 * both the stations channel list and the scalar fields are read from it. Otherwise the scalar
 * fields come from the object passed in. calculateMemSize adds string lengths, four each for two
 * ints and each non-null channel's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家庭电台
 */

public class Radio extends BaseObject implements ImagePath {

	public String mTitle; // 电台标题

	public String mId; // id

	public List<Channel> mItems; // 频道集合

	public String mCode;

	public String mType;

	public String mDescription;

	public String mPic;

	public int mTotal;

	public int mHavemore;

	@Override
	public String toString() {
		return "Radio [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
				+ ", mTitle=" + mTitle + ", mId=" + mId + ", mCode=" + mCode + ", mType=" + mType
				+ ", mDescription=" + mDescription + ", mPic=" + mPic + ", mTotal=" + mTotal
				+ ", mHavemore=" + mHavemore + ", \r\n" + "mItems=" + mItems + "]\r\n";
	}

	public void addItem(Channel item) {
		mItems.add(item);
	}

	public List<Channel> getItems() {
		return mItems;
	}

	public void setItems(List<Channel> items) {
		this.mItems = items;
	}

	public long calculateMemSize() {
		long memSize = 0;
		memSize += mTitle == null ? 0 : mTitle.length();
		memSize += mId == null ? 0 : mId.length();
		if (!CollectionUtil.isEmpty(mItems)) {
			for (Channel item : mItems) {
				if (item != null) {
					memSize += item.calculateMemSize();
				}
			}
		}
		memSize += mCode == null ? 0 : mCode.length();
		memSize += mType == null ? 0 : mType.length();
		memSize += mDescription == null ? 0 : mDescription.length();
		memSize += mPic == null ? 0 : mPic.length();

		// Four each for mTotal and mHavemore; for example title "Hits" and id "7" with nothing
		// else set gives 4 + 1 + 8 = 13.
		memSize += 4;
		memSize += 4;
		return memSize;
	}

	@Override
	protected void parse(JSONObject jobj) {
		// The header is checked only when present, so parse also accepts a bare category object
		// with no header.
		if (jobj.has("responseHeader")) {
			if (parserResponseHeader(jobj))
				return;
		}

		if (jobj.has("response")) {
			JSONObject jobjResponse = jobj.optJSONObject("response");
			if (null != jobjResponse) {
				Object object = jobjResponse.opt("docs");
				// A docs value that is not an object leaves jobj as the top-level object, and the
				// fields below then read from it.
				if (object instanceof JSONObject) {
					jobj = (JSONObject) object;
					if (jobj.has("stations")) {
						JSONArray jarray = jobj.optJSONArray("stations");
						JSONHelper<Channel> channelJSONHelper = new JSONHelper<Channel>();
						mItems = channelJSONHelper.parseJSONArray(jarray, new Channel());
					}
				}
			}
		}

		// A missing categoryID gives "0"; missing strings become empty and missing counts become
		// zero.
		mId = String.valueOf(jobj.optInt("categoryID"));
		mTitle = jobj.optString("name");// name
		mCode = jobj.optString("categoryCode");
		mType = jobj.optString("categoryType");
		mDescription = jobj.optString("description");
		mPic = getImagePath(jobj, "JPG-600X600-GENRE");
		mTotal = jobj.optInt("total");
		mHavemore = jobj.optInt("havemore");
	}
}
