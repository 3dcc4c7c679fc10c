/*
 * Holds one custom category, with its station details and its song list, parsed from a single flat
 * JSON object. parse fills every field by key, taking three image sizes through getImagePath and
 * the songs from stationItems via JSONHelper with a Music prototype; callers read the results only
 * through getters. calculateMemSize gives a rough size from string lengths, fixed widths for the
 * numbers and the size each song reports.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  定制分类详情的model
 */
public class SubMusicPack extends BaseObject implements ImagePath{

    /**
     *  定制分类ID
     */
    private String categoryId;

    /**
     *  定制分类code
     */
    private String categoryCode;

    /**
     *  定制分类type
     */
    private String categoryType;

    /**
     *  定制分类名称
     */
    private String categoryName;

    /**
     *  定制分类描述
     */
    private String description;


    /**
     *  定制分类大图
     */
    private String picBig;

    /**
     *  定制分类中图
     */
    private String picMiddle;

    /**
     *  定制分类小图
     */
    private String picSmall;

    /**
     *  定制分类排名
     */
    private int rank;

    /**
     *  定制分类收藏计数
     */
    private int favorivateCount;

    /**
     *  定制分类收听计数
     */
    private int listenCount;
    /**
     *  定制分类喜欢计数
     */
    private int likeCount;
    /**
     *  定制分类tag
     */
    private String tag;
    /**
     *  定制分类unitPrice
     */
    private double unitPrice;
    /**
     *  定制分类validity
     */
    private int periodOfValidity;
    /**
     *  定制分类更新时间
     */
    private String modifyDate;
    /**
     *  定制分类偏移量
     */
    private int offset;
    /**
     *  定制分类歌曲数
     */
    private int size;
    /**
     *  定制分类歌曲总数
     */
    private int total;
    /**
     *  定制分类havemore
     */
    private int havemore;
    /**
     *  定制分类歌曲列表
     */
    private List<Music> items;

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public String getPicBig() {
        return picBig;
    }

    public String getPicMiddle() {
        return picMiddle;
    }

    public String getPicSmall() {
        return picSmall;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Is NaN when parse found no unitPrice, because optDouble falls back to NaN.
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    public int getFavorivateCount() {
        return favorivateCount;
    }

    public int getListenCount() {
        return listenCount;
    }
    public int getLikeCount() {
        return likeCount;
    }
    public String getTag() {
        return tag;
    }
    public int getPeriodOfValidity() {
        return periodOfValidity;
    }
    public int getOffset() {
        return offset;
    }
    public int getSize() {
        return size;
    }
    public int getTotal() {
        return total;
    }
    /**
     * Holds the raw havemore integer as sent; parse does not turn it into a boolean.
     */
    public int getHavemore() {
        return havemore;
    }

    public List<Music> getItems() {
        return items;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    /**
     * Counts string lengths in characters plus 4 for each of the nine int fields and 8 for the
     * double, a fixed 44; with every string null and no songs the result is 44.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += (null == categoryId ? 0 : categoryId.length());
        memSize += (null == categoryCode ? 0 : categoryCode.length());
        memSize += (null == categoryType ? 0 : categoryType.length());
        memSize += (null == categoryName ? 0 : categoryName.length());
        memSize += (null == description ? 0 : description.length());
        memSize += (null == picBig ? 0 : picBig.length());
        memSize += (null == picMiddle ? 0 : picMiddle.length());
        memSize += (null == picSmall ? 0 : picSmall.length());
        memSize += 4;
        memSize += 4;
        memSize += 4;
        memSize += 4;
        memSize += (null == tag ? 0 : tag.length());
        memSize += 8;
        memSize += 4;
        memSize += (null == modifyDate ? 0 : modifyDate.length());
        memSize += 4;
        memSize += 4;
        memSize += 4;
        memSize += 4;

        // Each song adds its own calculateMemSize; a list that CollectionUtil reports empty adds
        // nothing.
        if (!CollectionUtil.isEmpty(items)) {
            for (Music music : items) {
                memSize += music.calculateMemSize();
            }
        }
        return memSize;
    }

    @Override
    protected void parse(JSONObject json) {
        // Missing keys do not throw: optString yields an empty string and optInt yields 0, so a
        // bare object leaves ids and names empty and every count 0.
        categoryId = json.optString("categoryID");
        categoryCode = json.optString("categoryCode");
        categoryType = json.optString("categoryType");
        categoryName = json.optString("name");
        description = json.optString("description");

        // The three picture fields use station image keys, from the NXN size down to 320X320.
        picBig = getImagePath(json, "JPG-NXN-STATION");
        picMiddle = getImagePath(json, "JPG-600X600-STATION");
        picSmall = getImagePath(json, "JPG-320X320-STATION");
        rank = json.optInt("rank");
        favorivateCount = json.optInt("favorivateCount");
        listenCount = json.optInt("listenCount");
        likeCount = json.optInt("likeCount");
        tag = json.optString("tag");
        unitPrice = json.optDouble("unitPrice");
        periodOfValidity = json.optInt("periodOfValidity");
        // The date key here is the lowercase "modifydate".
        modifyDate = json.optString("modifydate");
        offset = json.optInt("offset");
        size = json.optInt("size");
        total = json.optInt("total");
        havemore = json.optInt("havemore");

        // items is replaced on every parse with whatever JSONHelper builds from stationItems,
        // which optJSONArray gives as null when the key is missing or not an array.
        JSONArray jsonItemArray = json.optJSONArray("stationItems");
        items = new JSONHelper<Music>().parseJSONArray(jsonItemArray, new Music());
    }
}
