/*
 * Holds the list of charts parsed from the bill_list array, each entry becoming a TopList through
 * JSONHelper, with no response-header check.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 排行榜
 */

public class TopLists extends BaseObject {
    public List<TopList> mItems;

    public void setItems(List<TopList> items) {
        mItems = items;
    }

    /**
     * Adding is ignored until a list has been set, so nothing is ever added to a null list.
     */
    public void addItem(TopList item) {
        if (null == mItems)
            return;
        mItems.add(item);
    }

    public List<TopList> getItems() {
        return mItems;
    }

    @Override
    public String toString() {
        return "TopLists [mErrorCode=" + mErrorCode +
                ", mErrorDescription=" + mErrorDescription +
                ", mItems=" + mItems + "]";
    }

    /**
     * Total of each non-null chart's size; a list CollectionUtil reports empty gives 0.
     */
    public long calculateMemSize() {
        long memSize = 0;
        if (CollectionUtil.isEmpty(mItems)) {
            return memSize;
        }
        for (TopList top : mItems) {
            if (top != null) {
                memSize += top.calculateMemSize();
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {
        // optJSONArray gives null when bill_list is missing or not an array, and that result goes
        // straight to JSONHelper.
        JSONArray topListArray = json.optJSONArray("bill_list");
        setItems(new JSONHelper<TopList>().parseJSONArray(topListArray, new TopList()));
    }
}
