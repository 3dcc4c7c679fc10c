/*
 * Holds the tags from a social-service reply: parse checks that reply's header with
 * parserSNSResponseHeader, then builds Tag objects from the tage_list array through JSONHelper.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag列表
 */

public class TagList extends BaseObject {
    private List<Tag> mItems;

    /**
     * mItems must already be set, by parse or setItems, before adding; the field starts out null.
     */
    public void addItem(Tag item) {
        mItems.add(item);
    }

    public List<Tag> getItems() {
        return mItems;
    }

    public void setItems(List<Tag> items) {
        mItems = items;
    }
    @Override
    public String toString() {
        return "TagList [mErrorCode=" + mErrorCode +
                ", mErrorDescription=" + mErrorDescription +
                ", mItems=" + mItems + "]";
    }

    public long calculateMemSize() {
        long memSize = 0;
        if (CollectionUtil.isEmpty(mItems)) {
            return memSize;
        }
        for (Tag tag : mItems) {
            if (tag != null) {
                memSize += tag.calculateMemSize();
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {
        if (parserSNSResponseHeader(json)) {
            return;
        }
        try {
            // getJSONArray throws when tage_list is missing or not an array; the exception is
            // printed and mItems keeps its earlier value.
            JSONArray tagArray = json.getJSONArray("tage_list");
            mItems = new JSONHelper<Tag>().parseJSONArray(tagArray,new Tag());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
