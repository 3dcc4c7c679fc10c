/*
 * Holds one chart station with its description, picture, like count and optional song list, parsed
 * from a flat JSON object; TopListDescriptionList builds these from its stations array.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TopListDescription
 */
public class TopListDescription extends BaseObject implements ImagePath {

	public String id;

	public String content;

	public String type;

	public String picUrl;

	public int likeCount;

    public List<Music> items;

    @Override
    public String toString() {
        return "TopListDescription [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription +
                ", id=" + id + 
                ", content=" + content +
                ", type=" + type +
                ", picUrl=" + picUrl +
                ", likeCount=" + likeCount +
                ", \r\nitems=" + items + "]\r\n";
    }
    
    /**
     * String lengths plus a fixed 4 for likeCount, then each non-null song's own size; e.g. id
     * "12" and type "Hot" with nothing else set gives 2+3+4 = 9.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += (id == null ? 0 : id.length());
        memSize += (content == null ? 0 : content.length());
        memSize += (type == null ? 0 : type.length());
        memSize += (null == picUrl ? 0 : picUrl.length());
        memSize += 4;
          
        if (!CollectionUtil.isEmpty(items)) {
            for (Music music : items) {
                if (null != music) {
                    memSize += music.calculateMemSize();
                }
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {
        // categoryID is read as an int and turned into text, so a missing key gives "0".
        id = String.valueOf(json.optInt("categoryID"));
        content = json.optString("description");
        type = json.optString("name");
        picUrl = getImagePath(json, "JPG-600X600-STATION");
        likeCount = json.optInt("likeCount");
        
        // Songs are replaced only when stationItems exists; otherwise items keeps its previous
        // value.
        if(json.has("stationItems")) {
            JSONArray jsonArray = json.optJSONArray("stationItems");
            items = new JSONHelper<Music>().parseJSONArray(jsonArray, new Music());
        }
    }
}
