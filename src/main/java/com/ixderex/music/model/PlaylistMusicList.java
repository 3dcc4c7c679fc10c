/*
 * Holds a playlist's details and its track list, filled by parse from the docs object under
 * response once parserResponseHeader has been checked. Scalar fields come from opt lookups, so a
 * missing key leaves an empty string or zero. The track list comes from the stationItems array of
 * docs, which JSONHelper parses using a fresh Music instance. calculateMemSize gives a rough size:
 * it adds string lengths, four for each counted int and the estimate of each non-null track.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌单详情
 */
public class PlaylistMusicList extends BaseObject implements ImagePath {

    /**
     * Built from the numeric categoryID, so a missing key gives the string "0".
     */
    private String mListid;  // 列表id
    private String mTitle;   //歌单名
    private int mHeight;
    private int mListenum;   //听过次数
    private int mCollectnum;  //收藏次数

    /**
     * Filled from the JPG-320X320-STATION image key; mPic_w300 below comes from the
     * JPG-600X600-STATION key.
     */
    private String mPic_300;  // 图片地址
    private String mTag;
    private String mPic_w300; //缩略图
    private int mWidth;
    private String mUrl;

    private int mLikeCount;
    private String mModifyDate;
    private String mDesc;
    private String author;// 作者

    private List<Music> mItems;

    @Override
    public String toString() {
        return "PlaylistMusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mListid=" + mListid + ", mListenum=" + mListenum
                + ", mCollectnum=" + mCollectnum + ", mTitle=" + mTitle + ", mPic_300=" + mPic_300
                + ", mTag=" + mTag + ", mPic_w300=" + mPic_w300 + ", mWidth=" + mWidth
                + ", mUrl=" + mUrl + ", mHeight=" + mHeight
                + ", mModifyDate=" + mModifyDate + ", author=" + author+ ", \r\n"
                + "mItems=" + mItems + "]\r\n";
    }

    public String getAuthor() {
        return author;
    }

    public String getModifyDate() {
        return mModifyDate;
    }

    public String getListid() {
        return mListid;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getListenum() {
        return mListenum;
    }

    public int getCollectnum() {
        return mCollectnum;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public String getTag() {
        return mTag;
    }

    public int getWidth() {
        return mWidth;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPic_300() {
        return mPic_300;
    }

    public String getPic_w300() {
        return mPic_w300;
    }

    public String getDesc() {
        return mDesc;
    }

    /**
     * Counts four for each of five ints and one per character of each non-null string, then adds
     * each non-null track's estimate; for example a title "Rock" and listid "12", with all else
     * null and no items, gives 20 + 4 + 2 = 26.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += 4;// int
        memSize += 4;// int
        memSize += 4;// int
        memSize += 4;// int
        memSize += 4;// height int
        memSize += mTitle == null ? 0 : mTitle.length();
        memSize += mListid == null ? 0 : mListid.length();
        memSize += mPic_300 == null ? 0 : mPic_300.length();
        memSize += mTag == null ? 0 : mTag.length();
        memSize += mPic_w300 == null ? 0 : mPic_w300.length();
        memSize += mUrl == null ? 0 : mUrl.length();
        memSize += mModifyDate == null ? 0 : mModifyDate.length();

        memSize += author == null ? 0 : author.length();
        // A null or empty item list returns here, so mDesc is added only when there are tracks.
        if (CollectionUtil.isEmpty(mItems))
            return memSize;
        for (Music item : mItems) {
            if (item != null) {
                memSize += item.calculateMemSize();
            }
        }
        memSize += mDesc == null ? 0 : mDesc.length();
        return memSize;
    }

    @Override
    protected void parse(JSONObject jobj) {
        // When parserResponseHeader returns true nothing below runs, and every field keeps its
        // previous value.
        if (parserResponseHeader(jobj))
            return;
        try {
            // getJSONObject throws JSONException if response or docs is absent or not an object;
            // that happens before any assignment, so the catch below prints it and no field is
            // changed.
            JSONObject response = jobj.getJSONObject("response");
            JSONObject docs = response.getJSONObject("docs");
            mListid=String.valueOf(docs.optInt("categoryID"));
            mTitle = docs.optString("name");
            mPic_300 = getImagePath(docs, "JPG-320X320-STATION");
            mPic_w300 = getImagePath(docs, "JPG-600X600-STATION");
            // Url, width and height are cleared rather than read, so each parse resets them.
            mUrl = null;// 歌单url
            mDesc = docs.optString("description");
            mTag = docs.optString("tag");
            mWidth = 0;
            mHeight = 0;
            mListenum = docs.optInt("listenCount");
            mCollectnum = docs.optInt("favorivateCount");
            mLikeCount = docs.optInt("likeCount");
            mModifyDate = docs.optString("modifydate");
            author=docs.optString("author");
            // Tracks come from stationItems, each element parsed by JSONHelper with a fresh Music
            // as the template.
            JSONArray items = docs.optJSONArray("stationItems");
            JSONHelper<Music> jsonHelper = new JSONHelper<Music>();
            mItems = jsonHelper.parseJSONArray(items, new Music());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setItems(java.util.List<Music> mItems) {
        this.mItems = mItems;
    }

    public java.util.List<Music> getItems() {
        return mItems;
    }

}
