/*
 * Models a playlist category parsed from JSON that arrives either as a full reply or as a bare
 * category object. parse runs the header check only when a header is present. When "response.docs"
 * exists, it collects PlaylistItems from the "stations" array of a single docs object, or merges
 * the stations of every docs array element. The category fields are then read from whichever JSON
 * object the json variable last points at. calculateMemSize sums string lengths, fixed int sizes
 * and item estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Playlist extends BaseObject implements ImagePath {
	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	private int mTotal;
	private int mHavemore;
	private List<PlaylistItems> mItems;
	@Override
	public String toString() {
		return "Playlist [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + "mId=" + mId
				+ "mCode=" + mCode + "mType=" + mType + "mName=" + mName
				+ "mDescription=" + mDescription + "mPic=" + mPic + "mTotal="
				+ mTotal + "mHavemore=" + mHavemore + ", " + "\r\n"
				+ "mItems=" + mItems + "]" + "\r\n";
	}

	public int getId() {
		return mId;
	}

	public String getCode() {
		return mCode;
	}

	public String getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPic() {
		return mPic;
	}

	public int getTotal() {
		return mTotal;
	}

	public void setTotal(int mTotal) {
		this.mTotal = mTotal;
	}

	public int getHavemore() {
		return mHavemore;
	}

	public void setHavemore(int mHavemore) {
		this.mHavemore = mHavemore;
	}

	public List<PlaylistItems> getItems() {
		return mItems;
	}

	public void setItems(List<PlaylistItems> mItems) {
		this.mItems = mItems;
	}

	public long calculateMemSize() {
		long size = 0;
		// The three 4s stand for mId, mTotal and mHavemore. For example, code "A1" and name "Hits"
		// with other strings null give 4+2+4+4+4 = 18.
		size += 4
				+ (null == mCode ? 0 : mCode.length())
				+ (null == mType ? 0 : mType.length())
				+ (null == mName ? 0 : mName.length())
				+ (null == mDescription ? 0 : mDescription.length())
				+ (null == mPic ? 0 : mPic.length())
				+ 4
				+ 4;
		// With no items, only the category's own fields count.
		if (CollectionUtil.isEmpty(mItems))
			return size;
		for (PlaylistItems item : mItems) {
			// Null entries are skipped so one missing item does not stop the sum.
			if (item != null)
				size += item.calculateMemSize();
		}
		return size;
	}

	@Override
	protected void parse(JSONObject json) {
		// 解析响应头信息
		if (json.has("responseHeader")) {
			if (parserResponseHeader(json))
				return;
		}
		if (json.has("response")) {
			JSONObject mResponse = json.optJSONObject("response");
			if (null != mResponse) {
				Object docs = mResponse.opt("docs");
				if (docs instanceof JSONObject) {
					// json is rebound to the docs object, so the category fields below are read
					// from it rather than from the outer reply.
					json = (JSONObject) docs;
					if (json.has("stations")) {
						JSONArray array = json.optJSONArray("stations");
						mItems = new JSONHelper<PlaylistItems>().parseJSONArray(
								array, new PlaylistItems());
					}
				} else if (docs instanceof JSONArray) {
					JSONArray mArray = (JSONArray) docs;
					// A fresh list is started; elements without "stations", or with empty station
					// lists, add nothing.
					mItems = new ArrayList<PlaylistItems>();
					int length = mArray.length();
					for (int i = 0; i < length; i++) {
						// json ends on the last array element, so the category fields come from
						// it. With three docs objects, the name is the third one's.
						json = mArray.optJSONObject(i);
						if (json.has("stations")) {
							JSONArray array = json.optJSONArray("stations");
							List<PlaylistItems> items = new JSONHelper<PlaylistItems>()
									.parseJSONArray(array,
											new PlaylistItems());
							if (!CollectionUtil.isEmpty(items)) {
								mItems.addAll(items);
							}
						}
					}
				}
			}
		}
		// Without a "response" key, these reads use the object that was passed in.
		mId = json.optInt("categoryID");
		mCode = json.optString("categoryCode");
		mType = json.optString("categoryType");
		mName = json.optString("name");
		mDescription = json.optString("description");
		mPic = getImagePath(json, "JPG-600X600-STATION");
		mTotal = json.optInt("total");
		mHavemore = json.optInt("havemore");
	}
}
