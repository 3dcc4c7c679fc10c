/*
 * Holds one node of an album category, with the same id, code, type, name, description and picture
 * fields as AlbumCategory but no children. parse reads those keys straight from the object it is
 * given, with no header check and no response unwrapping. AlbumCategory creates these through
 * JSONHelper.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class AlbumNodelist extends BaseObject {
	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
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
	
	@Override
	public String toString() {
		return "AlbumCategory [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", mId=" + mId
				+ ", mCode=" + mCode + ", mType=" + mType + ", mName=" + mName
				+ ", mDescription=" + mDescription + ", mPic=" + mPic + "]\r\n";
	}
	/**
	 * Adds 4 for the int id plus the character length of each non-null string.
	 */
	public long calculateMemSize() {
	    long result = 0;
	    
	    result += 4;
	    result += null == mCode ? 0 : mCode.length();
	    result += null == mType ? 0 : mType.length();
	    result += null == mName ? 0 : mName.length();
	    result += null == mDescription ? 0 : mDescription.length();
	    result += null == mPic ? 0 : mPic.length();
	    
	    return result;
	}
	@Override
	protected void parse(JSONObject o) {
		mId = o.optInt("categoryID");
		mCode = o.optString("categoryCode");
		mType = o.optString("categoryType");
		mName = o.optString("name");
		mDescription = o.optString("description");
		// A null type is passed, as in AlbumCategory.
		mPic = getImagePath(o,null);
	}
	
}
