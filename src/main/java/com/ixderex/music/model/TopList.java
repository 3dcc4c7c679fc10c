/*
 * Describes one chart entry by id, name, category and artist flag, all read as strings from a flat
 * JSON object; TopLists builds these from its bill_list array.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 每个排行榜
 */
public class TopList extends BaseObject {

    public String mBillId;

    //榜单名称
    public String mName;

    // 榜单分类
    public String mInCata;

    //是否艺人榜
    public String mIsArtist;
    
    @Override
    public String toString() {
        return "TopList [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription + 
                ", mBillId=" + mBillId + 
                ", mName=" + mName + 
                ", mInCata=" + mInCata + 
                ", mIsArtist=" + mIsArtist + "]";
    }

    /**
     * Sums the four string lengths, with null counting 0.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += (mBillId == null ? 0 : mBillId.length());
        memSize += (mName == null ? 0 : mName.length());
        memSize += (mInCata == null ? 0 : mInCata.length());
        memSize += (mIsArtist == null ? 0 : mIsArtist.length());
        return memSize;
    }
    
    @Override
    protected void parse(JSONObject json) {
        mBillId = json.optString("bill_id");
        mName = json.optString("name");
        mInCata = json.optString("in_cata");
        // is_artist stays a string as sent; nothing here turns it into a boolean.
        mIsArtist = json.optString("is_artist");
    }
}
