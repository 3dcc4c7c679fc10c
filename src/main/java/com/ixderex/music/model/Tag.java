/*
 * Holds one tag's id and name read from a flat JSON object, with a size estimate equal to the
 * total length of those two strings.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class Tag extends BaseObject{
    
    /** TAG ID **/
    public String mId;
    
    public String mName;
    
    @Override
    public String toString() {
        return "TagList [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription + 
                ", Id=" + mId + 
                ", Name=" + mName + "]";
    }

    public long calculateMemSize() {
        long memSize = 0;
        memSize += (null == mId ? 0 : mId.length());
        memSize += (null == mName ? 0 : mName.length());
        return memSize;
    }
    
    @Override
    protected void parse(JSONObject obj) {
        // Both keys are read as strings, so a numeric id in the JSON arrives in text form.
        mId = obj.optString("id");
        mName = obj.optString("name");
    }
}
