/*
 * Holds recommended tracks plus scene and trace ids, parsed after parserResponseHeader is checked.
 * Values are read from the docs object under response when that key exists, otherwise from the
 * object passed in. Tracks may come from stationItems, items or radioItems through JSONHelper.
 * calculateMemSize adds the two id lengths and each non-null track's estimate.
 */
package com.ixderex.music.model;

import android.support.annotation.Keep;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐音乐的实体bean
 */
@Keep
public class RecommendMusic extends BaseObject {
    private List<Music> mItems;

    private String sceneId; // 请求标记id
    private String traceId; // 评测狗效果分析

    public List<Music> getItems() {
        return mItems;
    }

    public void setItems(java.util.List<Music> items) {
        this.mItems = items;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        return "RecommendMusic [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", \r\n" + "mItems=" + mItems + ", sceneId=" + sceneId
                + ", traceId=" + traceId + "]\r\n";
    }

    public long calculateMemSize() {
        long memSize = 0;
        if (null != sceneId) {
            memSize += sceneId.length();
        }
        if (null != traceId) {
            memSize += traceId.length();
        }

        // With no tracks only the id lengths are returned, for example sceneid "s1" and traceid
        // "t22" give 5.
        if (CollectionUtil.isEmpty(mItems))
            return memSize;
        for (Music item : mItems) {
            if (item != null) {
                memSize += item.calculateMemSize();
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject jobj) {
        if (parserResponseHeader(jobj))
            return;
        if (jobj.has("response")) {
            JSONObject response = jobj.optJSONObject("response");
            if (response.has("docs")) {
                jobj = response.optJSONObject("docs");
            }
        }
        // The three keys are checked in order and each one present overwrites mItems, so
        // radioItems beats items, which beats stationItems.
        if (jobj.has("stationItems")) {
            JSONArray items = jobj.optJSONArray("stationItems");
            JSONHelper<Music> jsonHelper = new JSONHelper<Music>();
            mItems = jsonHelper.parseJSONArray(items, new Music());
        }

        if (jobj.has("items")) {
            JSONArray items = jobj.optJSONArray("items");
            JSONHelper<Music> jsonHelper = new JSONHelper<Music>();
            mItems = jsonHelper.parseJSONArray(items, new Music());
        }

        if (jobj.has("radioItems")) {
            JSONArray items = jobj.optJSONArray("radioItems");
            JSONHelper<Music> jsonHelper = new JSONHelper<Music>();
            // radioItems elements are parsed with a TirMusic template instead of Music.
            mItems = jsonHelper.parseJSONArray(items, new TirMusic());
        }

        // optString gives empty strings for missing ids, so once parse reaches here neither id is
        // null.
        sceneId = jobj.optString("sceneid");
        traceId = jobj.optString("traceid");
    }
}
