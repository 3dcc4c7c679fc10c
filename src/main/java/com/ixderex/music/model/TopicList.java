/*
 * Holds one topic category (id, title, total) and its topics, read from a JSON reply whose
 * response.docs is a single object. Its stations array goes through JSONHelper into mItems. mItems
 * can also be set directly with setItems or grown with addItem. getCount and calculateMemSize both
 * read mCount, which parse always fills as integer text.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicList extends BaseObject {

    public String mId;
    public String mTitle;
    public String mCount;

    public List<Topic> mItems;

    /**
     * mItems is null until parse finds stations or setItems is called, and calling add on null
     * throws NullPointerException.
     */
    public void addItem(Topic item){
        mItems.add(item);
    }
    
    public List<Topic> getItems() {
        return mItems;
    }
    
    public int getCount(){
        // Null or empty text gives 0, and "12" gives 12. Integer.parseInt throws
        // NumberFormatException on text that is not an integer, but parse only stores
        // String.valueOf of an int.
        return TextUtil.isEmpty(mCount) ? 0 : Integer.parseInt(mCount);
    }

    public void setItems(List<Topic> items) {
        mItems = items;
    }
    
    @Override
    public String toString() {
        return "TopicList [mErrorCode=" + mErrorCode
                + ", mErrorDescription=" + mErrorDescription + ", mId=" + mId
                + ", mTitle=" + mTitle + ", mCount=" + mCount
                + ", \r\nmItems=" + mItems + "]\r\n";
    }

    public long calculateMemSize() {
        long memCount = 0;
        // The estimate counts only mCount's characters and the topics' own estimates. mId and
        // mTitle are not counted.
        memCount += mCount == null ? 0 : mCount.length();
        if(CollectionUtil.isEmpty(mItems)){
            return memCount;
        }else{
            for (Topic topic : mItems){
                // Null entries are skipped rather than dereferenced.
                if(topic == null){
                    continue;
                }
                memCount += topic.calculateMemSize();
            }
        }
        return memCount;
    }

    @Override
    protected void parse(JSONObject response) {

        // The header is checked only when it is present, so a reply without responseHeader goes
        // straight to the body.
        if ((response.has("responseHeader")&& parserResponseHeader(response))){
            return;
        }
        
        // Json格式解析
        if (response.has("response")) {
            JSONObject docsObj = response.optJSONObject("response");
            if (docsObj.has("docs")) {
                // Here docs is an object, not an array. If it is not an object, optJSONObject
                // gives null and parsing ends with no fields set.
                JSONObject item = docsObj.optJSONObject("docs");
                if (null == item) {
                    return;
                }
                // optInt gives 0 for a missing key, so a missing categoryID yields "0" and a
                // missing total makes getCount return 0.
                mId = String.valueOf(item.optInt("categoryID"));
                mTitle = item.optString("name");
                mCount = String.valueOf(item.optInt("total"));
                if (item.has("stations")) {
                    JSONArray subcategoryObjArray = item.optJSONArray("stations");
                    JSONHelper<Topic> jsonHelper = new JSONHelper<Topic>();
                    mItems = jsonHelper.parseJSONArray(subcategoryObjArray, new Topic());
                }
            }
        }
    }

}
