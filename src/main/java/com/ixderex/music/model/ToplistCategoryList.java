/*
 * Holds a list of TopListDescriptionList entries read from a JSON reply. parse stops when
 * parserResponseHeader returns true; otherwise the array at response.docs goes through JSONHelper,
 * which fills mItems with one entry per element. calculateMemSize adds up each entry's own
 * estimate and returns 0 when the list is null or empty.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToplistCategoryList  extends BaseObject {

    /**
     * Left null until parse sees a docs key, and getItems hands it out unchanged.
     */
    List<TopListDescriptionList> mItems;

    public List<TopListDescriptionList> getItems() {
        return mItems;
    }

    @Override
    public String toString() {
        return "ToplistCategoryList [mErrorCode=" + mErrorCode
                + ", mErrorDescription=" + mErrorDescription + ", \r\nmItems="+ mItems + "]\r\n";
    }

    public long calculateMemSize() {
        long memCount = 0;
        if(!CollectionUtil.isEmpty(mItems)){
            for(final TopListDescriptionList item : mItems){
                memCount += item.calculateMemSize();
            }
        }
        return memCount;
    }
    
    @Override
    protected void parse(JSONObject response) {
        // Unlike TopicList, the header is checked without first testing for responseHeader.
        if (parserResponseHeader(response)) {
            return;
        }
        
        if (response.has("response")) {
            JSONObject docsObj = response.optJSONObject("response");
            if (docsObj.has("docs")) {
                JSONArray docsObjArray = docsObj.optJSONArray("docs");
                JSONHelper<TopListDescriptionList> jsonHelper = new JSONHelper<TopListDescriptionList>();
                mItems = jsonHelper
                        .parseJSONArray(docsObjArray, new TopListDescriptionList());
            }
        }
    }

}
