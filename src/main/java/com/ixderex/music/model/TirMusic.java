/*
 * Represents one recommended song as a Music subtype holding only an id, a title and an artist,
 * read from lowercase JSON keys.
 */
package com.ixderex.music.model;

import android.support.annotation.Keep;

import org.json.JSONObject;

/**
 * TIR推荐歌曲
 */
@Keep
public class TirMusic extends Music {
    
    private int itemId;
    
    private String itemName;
    
    private String artistName;
    
    @Override
    public String toString() {
        return "RecommendMusic [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription + 
                ", \r\nitemId=" + itemId + 
                ", itemName=" + itemName + 
                ", artistName=" + artistName + "]\r\n";
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getArtistName() {
        return artistName;
    }

    /**
     * Adds a fixed 12 plus the lengths of the two strings, e.g. names of 4 and 6 characters give
     * 22; the Music parent's own size is not added.
     */
    @Override
    public long calculateMemSize() {
        long memSize = 0;
        memSize += 4;
        memSize += 4;
        memSize += 4;
        memSize += (null == itemName ? 0 : itemName.length());
        memSize += (null == artistName ? 0 : artistName.length());
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {
        // Overrides Music's parse without calling it, so only these three keys are read.
        itemId = json.optInt("itemid");
        
        itemName = json.optString("itemname");
        
        artistName = json.optString("artistname");
    }
}
