/*
 * Holds one custom category's id, code, type, name, description and picture, read by key from a
 * flat JSON object and exposed through getters. calculateMemSize counts 4 for the int id plus the
 * length of each non-null string.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * Topic Category
 */
public class TopicCategory extends BaseObject {
    /**
     * 定制分类id
     */
    private int mId;

    /**
     * 定制分类code
     */
    private String mCode;

    /**
     * 定制分类type
     */
    private String mType;

    /**
     * 定制分类name
     */
    private String mName;

    /**
     * 定制分类description
     */
    private String mDescription;

    /**
     * 定制分类pic
     */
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
        return "TopicCategory [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription + 
                ", mId=" + mId + 
                ", mCode=" + mCode + 
                ", mType=" + mType + 
                ", mName=" + mName + 
                ", mDescription=" + mDescription +
                ", mPic=" + mPic + "]\r\n";
    }

    /**
     * E.g. code "ab" and name "xyz" with the other strings null gives 4+2+3 = 9.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += 4;
        memSize += (null == mCode ? 0 : mCode.length());
        memSize += (null == mType ? 0 : mType.length());
        memSize += (null == mName ? 0 : mName.length());
        memSize += (null == mDescription ? 0 : mDescription.length());
        memSize += (null == mPic ? 0 : mPic.length());
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {
        // optInt falls back to 0 when categoryID is absent or not numeric.
        mId = json.optInt("categoryID");

        mCode = json.optString("categoryCode");

        mType = json.optString("categoryType");

        mName = json.optString("name");

        mDescription = json.optString("description");

        // getImagePath is called with a null size key here, unlike the sized keys used by the
        // other models.
        mPic = getImagePath(json, null);
    }

}
