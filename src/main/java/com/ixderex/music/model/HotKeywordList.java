/*
 * Holds one keyword category and the HotKeyword items listed under it, filled from a JSON reply by
 * parse. parse first lets BaseObject's parserResponseHeader end the read when it reports an error
 * header. It then moves into response.docs when that is an object, builds the items from its
 * nodeLists array through JSONHelper, and reads the category fields from that same object.
 * calculateMemSize estimates the size from those fields plus each item's own estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotKeywordList extends BaseObject implements ImagePath {

	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	private int mTotal;
	private int mHavemore;
	
	private List<HotKeyword> mItems;
	
	@Override
	public String toString() {
		return "HotKeywordList [mErrorCode=" + mErrorCode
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

	public List<HotKeyword> getItems() {
		return mItems;
	}

	public long calculateMemSize() {
		long size = 0;
        // Counts 4 for each of mId, mTotal and mHavemore plus one per character of each non-null
        // string; with only mCode "ab" set this gives 2 + 12 = 14 before the items are added.
        size += 4 + (null == mCode ? 0: mCode.length()) + (null == mType ? 0: mType.length()) +(null == mName ? 0: mName.length()) +
        		(null == mDescription ? 0: mDescription.length()) + (null == mPic ? 0: mPic.length()) + 4 + 4;
        if(!CollectionUtil.isEmpty(mItems)) {
        	for(HotKeyword item : mItems) {
    			if(null != item) {
    				size += item.calculateMemSize();
    			}
    		}
        }
        return size;
	}

	@Override
	protected void parse(JSONObject obj) {
		if(obj.has("responseHeader")){
			if(parserResponseHeader(obj)) {
				return;
			}
		}
		if (obj.has("response")) {
			JSONObject response = obj.optJSONObject("response");
			if (response.has("docs")) {
				JSONObject docs = response.optJSONObject("docs");
				// When response or docs is missing, or docs is not an object, obj stays the
				// top-level object, so the category fields below are read from there and mItems
				// stays unset.
				if(docs instanceof JSONObject) {
				    obj = docs;
				    if(obj.has("nodeLists")) {
	    				JSONArray array = obj.optJSONArray("nodeLists");
	    				mItems = new JSONHelper<HotKeyword>().parseJSONArray(array, new HotKeyword());    				
	    			} 
				}
			}
	    }
		
		mId = obj.optInt("categoryID");
		mCode = obj.optString("categoryCode");
		mType = obj.optString("categoryType");
		mName = obj.optString("name");
		mDescription =  obj.optString("description");
		// The picture is whatever BaseObject's getImagePath returns for the JPG_NXN_GENRE key in
		// the same object.
		mPic = getImagePath(obj, JPG_NXN_GENRE);
		mTotal = obj.optInt("total");
		mHavemore = obj.optInt("havemore");
	}

}
