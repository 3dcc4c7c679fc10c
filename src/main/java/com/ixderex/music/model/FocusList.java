/*
 * Models a node list of focus items. parse takes either a full reply, where "response.docs" is an
 * object with the list fields and a "kvs" array of FocusItem, or a bare list object such as one
 * element of FocusCategory's "nodeLists". After the kvs array is parsed, validate removes each
 * non-null item whose type code lies outside 1 to 8. Items may also be supplied through addItem
 * and setItems, and size reports 0 when the list is null. calculateMemSize sums string lengths, 4
 * per int field, and each non-null item's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusList extends BaseObject implements ImagePath {
	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	private int mRank;
	private int mTotal;
	private String mModifyDate;
	private int mHavemore;

	/**
	 * This starts as an empty list so addItem works before any parse; parse and setItems replace
	 * the list object rather than filling it.
	 */
	private List<FocusItem> mItems = new ArrayList<FocusItem>();

	@Override
	public String toString() {
		return "FocusList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mId=" + mId + ", mCode=" + mCode
				+ ", mType=" + mType + ", mName=" + mName + ", mDescription="
				+ mDescription + ", mPic=" + mPic + ", mRank=" + mRank
				+ ", mTotal=" + mTotal + ", mModifyDate=" + mModifyDate
				+ ", mHavemore=" + mHavemore + ", \r\nmItems=" + mItems + "]\r\n";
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

	public int getRank() {
		return mRank;
	}

	public int getTotal() {
		return mTotal;
	}

	public int getHavemore() {
		return mHavemore;
	}

	public String getModifyDate() {
		return mModifyDate;
	}

	public void addItem(FocusItem item) {
		mItems.add(item);
	}

	public void setItems(List<FocusItem> items) {
		mItems = items;
	}

	public List<FocusItem> getItems() {
		return mItems;
	}

	public int size() {
		if (mItems == null) {
			return 0;
		}

		return mItems.size();
	}

	@Override
	protected void parse(JSONObject jo) {
		if (jo.has("responseHeader") && parserResponseHeader(jo))
			return;

		if (jo.has("response")) {
			JSONObject response = jo.optJSONObject("response");
			if (null != response) {
				// opt plus instanceof accepts "docs" only when it is an object, so an array or a
				// missing value leaves jo as passed in and mItems untouched.
				Object docs = response.opt("docs");
				if (docs instanceof JSONObject) {
					// the list fields below are read from "docs"
					jo = (JSONObject) docs;
					if (jo.has("kvs")) {
						JSONArray jsonArr = jo.optJSONArray("kvs");
						JSONHelper<FocusItem> helper = new JSONHelper<FocusItem>();
						mItems = helper.parseJSONArray(jsonArr, new FocusItem());
						validate();
					}
				}
			}
		}

		mId = jo.optInt("categoryID");
		mCode = jo.optString("categoryCode");
		mType = jo.optString("categoryType");
		mName = jo.optString("name");
		mDescription = jo.optString("description");
		mPic = getImagePath(jo, "JPG-NXN-NODELIST");
		mRank = jo.optInt("rank");
		mTotal = jo.optInt("total");
		mHavemore = jo.optInt("havemore");
		mModifyDate = jo.optString("modifydate");
	}

	/**
	 * This walks the list with an explicit iterator so that removal during the loop goes through
	 * iter.remove; null entries are skipped and kept.
	 */
	private void validate() {
		if (mItems == null) {
			return;
		}

		Iterator<FocusItem> iter = mItems.iterator();
		FocusItem entry;
		while (iter.hasNext()) {
			entry = iter.next();
			if (null != entry) {
				if (entry.validate() == false) {
					iter.remove();
				}
			}
		}
	}

	public long calculateMemSize() {
		long total = 0;
		// With code "N1", name "Hits" and the other strings empty, the estimate is 4+2+4+4+4+4 =
		// 22 before items.
		total += 4; // int mId;
		total += null == mCode ? 0 : mCode.length();
		total += null == mType ? 0 : mType.length();
		total += null == mName ? 0 : mName.length();
		total += null == mDescription ? 0 : mDescription.length();
		total += null == mPic ? 0 : mPic.length();
		total += 4; // int mRank;
		total += 4; // int mTotal;
		total += 4; // int mHavemore;
		total += null == mModifyDate ? 0 : mModifyDate.length();

		if (CollectionUtil.isEmpty(mItems))
			return total;
		for (FocusItem item : mItems) {
			if (null == item)
				continue;
			total += item.calculateMemSize();
		}
		return total;
	}
}
