/*
 * Holds a list of PlaylistItems parsed from the docs array under response after
 * parserResponseHeader is checked, each element handed to JSONHelper with a fresh PlaylistItems. A
 * missing response leaves the list as it was. calculateMemSize adds up each item's own estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistTags extends BaseObject {
    private List<PlaylistItems> mItems;

    @Override
    public String toString() {
        return "PlaylistTags{" +
                "mItems=" + mItems +
                '}';
    }

    public List<PlaylistItems> getItems() {
        return mItems;
    }

    public void setItems(List<PlaylistItems> mItems) {
        this.mItems = mItems;
    }

    public long calculateMemSize() {
        long memSize = 0;
        // Only a null list is guarded; each element is asked for its size directly.
        if (null != mItems) {
            for (PlaylistItems item : mItems) {
                memSize += item.calculateMemSize();
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        if (parserResponseHeader(jsonObject)) {
            return;
        }
        // optJSONObject returns null for a missing or non-object response, which skips the list
        // parse.
        JSONObject jsonObject1 = jsonObject.optJSONObject("response");
        if (null != jsonObject1) {
            JSONArray arrayDocs = jsonObject1.optJSONArray("docs");
            JSONHelper<PlaylistItems> jsonHelper = new JSONHelper<>();
            mItems = jsonHelper.parseJSONArray(arrayDocs, new PlaylistItems());
        }

    }
}
