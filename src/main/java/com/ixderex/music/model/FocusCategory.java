/*
 * Models one music category read from JSON, optionally with its child FocusList node lists. parse
 * accepts either a full reply, where "response.docs" is an object holding the category fields and
 * a "nodeLists" array, or a bare category object such as one element of FocusCategoryList's "docs"
 * array. In both cases the category fields are read from whichever object jo ends up pointing to.
 * calculateMemSize sums string lengths, 4 per int field, and each non-null FocusList estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusCategory extends BaseObject implements ImagePath {

	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	private int mTotal;
	private int mHavemore;

	private List<FocusList> mItems;

	@Override
	public String toString() {
		return "FocusCategory [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", mId=" + mId
				+ ", mCode=" + mCode + ", mType=" + mType + ", mName=" + mName
				+ ", mDescription=" + mDescription + ", mPic=" + mPic
				+ ", mTotal=" + mTotal + ", mHavemore=" + mHavemore
				+ ", \r\nmItems=" + mItems + "]\r\n";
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

	public int getHavemore() {
		return mHavemore;
	}

	public List<FocusList> getItems() {
		return mItems;
	}

	public long calculateMemSize() {
		long total = 0;
		// The estimate counts characters per string and 4 per int: with code "C1", name "Pop" and
		// the other strings empty, the total is 4+2+3+4+4 = 17 before child lists.
		total += 4; // int mId;
		total += null == mCode ? 0 : mCode.length();
		total += null == mType ? 0 : mType.length();
		total += null == mName ? 0 : mName.length();
		total += null == mDescription ? 0 : mDescription.length();
		total += null == mPic ? 0 : mPic.length();
		total += 4; // int mTotal;
		total += 4; // int mHavemore;
		if (CollectionUtil.isEmpty(mItems))
			return total;
		for (FocusList item : mItems) {
			if (null == item)
				continue;
			total += item.calculateMemSize();
		}
		return total;
	}

	@Override
	protected void parse(JSONObject jo) {
		// A reply carrying "responseHeader" goes to parserResponseHeader first, and a true result
		// ends parsing with no category fields read.
		if (jo.has("responseHeader") && parserResponseHeader(jo))
			return;

		if (jo.has("response")) {
			JSONObject response = jo.optJSONObject("response");
			if (response.has("docs")) {
				response = response.optJSONObject("docs");

				// optJSONObject yields null when "docs" is missing or not an object, and
				// instanceof is false for null, so jo then stays the object passed in.
				if (response instanceof JSONObject) {
					// the category fields below are read from "docs"
					jo = response;
					if (jo.has("nodeLists")) {
						JSONArray jsonArr = jo.optJSONArray("nodeLists");
						JSONHelper<FocusList> helper = new JSONHelper<FocusList>();
						mItems = helper
								.parseJSONArray(jsonArr, new FocusList());
					}
				}
			}
		}

		mId = jo.optInt("categoryID");
		mCode = jo.optString("categoryCode");
		mType = jo.optString("categoryType");
		mName = jo.optString("name");
		mDescription = jo.optString("description");
		mPic = getImagePath(jo, "JPG-NXN-GENRE");
		mTotal = jo.optInt("total");
		mHavemore = jo.optInt("havemore");
	}
}
