/*
 * Holds a topic station with its cover images, description, reported song total and song list,
 * parsed from a server reply or from a plain station object. parse stops early on a failing
 * response header, follows response.docs when it is an object, and then reads the same keys from
 * whichever object it holds. calculateMemSize adds text lengths and each song's own size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专题里面的歌单
 */
public class Topic extends BaseObject implements ImagePath {

    /**
     * 专题名称
     */
    public String mName;

    /**
     * 专题封面
     */
    public String mPicture;

    /**
     * 专题描述
     */
    public String mDescription;

    /**
     * 创建时间
     */
    public String mCreateTime;

    /**
     * 专题code
     */
    public String mCode;

    public String mPicSmall;
    
    public String mPic640;

    public List<Music> mItems;

    /**
     * Comes from the reply's total key, so it can differ from the number of entries in mItems.
     */
    public int mItemCount;

    /**
     * mItems must be set before adding, by setItems or by a parse that found stationItems.
     */
    public void addMusic(Music music) {
        mItems.add(music);
    }

    public List<Music> getMusicList() {
        return mItems;
    }

    public void setItems(List<Music> items) {
        mItems = items;
    }

    public int getItemCount() {
        return mItemCount;
    }

    @Override
    public String toString() {
        return "Topic [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription + 
                ", mAlbumName=" + mName + 
                ", mAlbumPic=" + mPicture + 
                ", mDesc=" + mDescription + 
                ", mCreateTime=" + mCreateTime + 
                ", mCode=" + mCode + 
                ", mItemCount=" + mItemCount + 
                ", \r\nmItems=" + mItems + "]\r\n";
    }

    /**
     * Counts the name, picture, description, date and code lengths, then each non-null song's
     * size.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += (mName == null ? 0 : mName.length());
        memSize += (mPicture == null ? 0 : mPicture.length());
        memSize += (mDescription == null ? 0 : mDescription.length());
        memSize += (mCreateTime == null ? 0 : mCreateTime.length());
        memSize += (mCode == null ? 0 : mCode.length());

        if (CollectionUtil.isEmpty(mItems)) {
            return memSize;
        }
        for (Music music : mItems) {
            if (music != null) {
                memSize += music.calculateMemSize();
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {

        if (json.has("responseHeader")) {
            if (parserResponseHeader(json))
                return;
        }

        if (json.has("response")) {
            JSONObject jsonResponse = json.optJSONObject("response");

            // A docs array is not followed, so the keys below are then read from the top-level
            // reply.
            if (jsonResponse.has("docs")) {
                Object jsonDocs = jsonResponse.opt("docs");
                if (jsonDocs instanceof JSONObject) {
                    json = (JSONObject) jsonDocs;
                }
            }
        }

        mName = json.optString("name");
        // mCode takes categoryID converted to text, e.g. "0" when the key is missing.
        mCode = String.valueOf(json.optInt("categoryID"));
        mDescription = json.optString("description");
        mCreateTime = json.optString("modifyDate");
        // Three sizes of station image: 320X320 to mPicSmall, 600X600 to mPicture and NXN to
        // mPic640.
        mPicSmall = getImagePath(json, "JPG-320X320-STATION");
        mPicture = getImagePath(json, "JPG-600X600-STATION");
        mPic640 = getImagePath(json, "JPG-NXN-STATION");
        mItemCount = json.optInt("total");

        if (json.has("stationItems")) {
            // 歌曲列表
            JSONArray jsonStationsItem = json.optJSONArray("stationItems");
            mItems = new JSONHelper<Music>().parseJSONArray(jsonStationsItem, new Music());
        }
    }
}
