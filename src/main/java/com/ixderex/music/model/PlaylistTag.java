/*
 * Holds a list of tag names from a response checked first with parserSNSResponseHeader. Each
 * object in the tage_list array contributes its name when that name is not empty. calculateMemSize
 * sums the characters of the stored names.
 */
package com.ixderex.music.model;

import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门标签
 */
public class PlaylistTag extends BaseObject {
    private List<String> mItems;

    @Override
    public String toString() {
        return "PlaylistTag [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                +  ", \r\n"
                + "mItems=" + mItems + "]\r\n";
    }

    public List<String> getItems() {
        return mItems;
    }

    public void setItems(List<String> items) {
        this.mItems = items;
    }

    /**
     * Sums name lengths, for example ["pop", "jazz"] gives 3 + 4 = 7; a null or empty list gives
     * 0.
     */
    public long calculateMemSize() {
        long memSize = 0;
        if (CollectionUtil.isEmpty(mItems))
            return memSize;
        for (String s : mItems) {
            memSize += s == null ? 0 : s.length();
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject jobj) {
        if (parserSNSResponseHeader(jobj))
            return;
        // optJSONArray yields null when the key is absent, which parseJSONArray turns into a null
        // item list.
        JSONArray jarray = jobj.optJSONArray("tage_list");
        setItems(parseJSONArray(jarray));
    }

    private List<String> parseJSONArray(JSONArray array) {
        // A null or empty array returns null rather than an empty list, so getItems can return
        // null.
        if (array == null || array.length() == 0)
            return null;
        ArrayList<String> list = new ArrayList<String>();

        int length = array.length();
        String genres=null;
        for (int i = 0; i < length; i++) {
            try {
                // getString throws JSONException when an element has no name, which skips only
                // that element; empty names are dropped too.
                genres=array.optJSONObject(i).getString("name");
                if (!TextUtil.isEmpty(genres))
                    list.add(genres);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

}
