/*
 * MusicList collects Music items from several list response shapes and tracks a total count. parse
 * picks the song array from response.docs or a top-level favourite_list. It takes the count from
 * numFound, total or paginator fields, in that order of overriding. isValidAlaka removes pay-only
 * ALAKA songs from a list passed to it.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicList extends BaseObject {

    /**
     * Null on a new instance, and parse may leave it null when no song array is found.
     */
    public List<Music> mItems;
    public int mCount;
    private String mType;

    /**
     * Requires mItems to be non-null, for example after setItems or a parse that found songs.
     */
    public void addItem(Music item) {
        mItems.add(item);
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public List<Music> getItems() {
        return mItems;
    }

    public void setItems(List<Music> items) {
        mItems = items;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public String toString() {
        return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mCount=" + mCount + ", mType="
                + mType + ", \r\nmItems=" + mItems + "]\r\n";
    }

    public MusicList() {
    }

    /**
     * Adds 4 for mCount and then each non-null song's own size; a null or empty list stops after
     * the first two terms.
     */
    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem += (mType == null ? 0 : mType.length());
        mem += 4;
        if (CollectionUtil.isEmpty(mItems)) {
            return mem;
        }
        for (Music item : mItems) {
            mem += item != null ? item.calculateMemSize() : 0;
        }
        return mem;
    }

    @Override
    protected void parse(JSONObject json) {
        if (json.has("responseHeader")) {
            if (parserResponseHeader(json)) {
                return;
            }
        }

        List<Music> songs = null;
        JSONObject responseJSON;

        // Count starts from numFound and may be replaced by later steps.
        if (json.has("response")) {
            responseJSON = json.optJSONObject("response");
            mCount = responseJSON.optInt("numFound");

            if (responseJSON.has("docs")) {
                JSONArray dataArray = null;
                Object dataObj = responseJSON.opt("docs");
                // A docs array is the song list itself. A docs object is searched for
                // playlistItems, items, stationItems, then favourite_list, using the first key
                // present.
                if (dataObj instanceof JSONArray) {
                    dataArray = (JSONArray) dataObj;
                } else if (dataObj instanceof JSONObject) {
                    JSONObject docsJSON = (JSONObject) dataObj;
                    // Inside a docs object, "total" replaces numFound, and a paginator's
                    // total_result then replaces that.
                    mCount = docsJSON.optInt("total");

                    if (docsJSON.has("playlistItems")) {
                        dataArray = docsJSON.optJSONArray("playlistItems");
                    } else if (docsJSON.has("items")) {
                        dataArray = docsJSON.optJSONArray("items");
                    } else if (docsJSON.has("stationItems")) {
                        dataArray = docsJSON.optJSONArray("stationItems");
                    } else if (docsJSON.has("favourite_list")) {
                        dataArray = docsJSON.optJSONArray("favourite_list");
                    }

                    if (docsJSON.has("paginator")) {
                        mCount = docsJSON.optJSONObject("paginator").optInt("total_result");
                    }
                }

                songs = new JSONHelper<Music>().parseJSONArray(dataArray,
                        new Music());
            }
        }

        // A top-level paginator overrides every count found above.
        if (json.has("paginator")) {
            mCount = json.optJSONObject("paginator").optInt("total_result");
        }

        // A top-level favourite_list replaces any songs parsed from the response block.
        if (json.has("favourite_list")) {
            JSONArray dataArray = json.optJSONArray("favourite_list");
            songs = new JSONHelper<Music>().parseJSONArray(dataArray,
                    new Music());
        }

        // Falls back to the parsed list size. For example, numFound 0 with 3 songs gives mCount 3.
        if (mCount <= 0 && !CollectionUtil.isEmpty(songs)) {
            mCount = songs.size();
        }
        setItems(songs);
    }

    /**
     * 过滤阿卡
     */
    public synchronized void isValidAlaka(List<Music> musics) {
        if (CollectionUtil.isEmpty(musics)) {
            return;
        }
        Iterator<Music> musicsIter = musics.iterator();
        while (musicsIter.hasNext()) {
            Music music = musicsIter.next();
            if (Music.ALAKA == music.mExclusivity) {
                musicsIter.remove();
            }
        }
    }
}
