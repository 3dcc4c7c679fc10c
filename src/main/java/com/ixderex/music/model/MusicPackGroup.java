/*
 * MusicPackGroup holds one category group: its id, code, type, name, description and four image
 * URLs. parse reads them from a flat JSON object, with no response-header check.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class MusicPackGroup extends BaseObject implements ImagePath {

    private String categoryId;
    private String categoryCode;
    private String categoryType;
    private String categoryName;
    private String description;
    private String picBig;
    private String picMiddle;
    private String picSmall;
    private String picMini;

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

    public String getPicMini() {
        return picMini;
    }

    /**
     * Sums the lengths of the nine string fields, skipping nulls.
     */
    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem += (null == categoryId ? 0 : categoryId.length());
        mem += (null == categoryCode ? 0 : categoryCode.length());
        mem += (null == categoryType ? 0 : categoryType.length());
        mem += (null == categoryName ? 0 : categoryName.length());
        mem += (null == description ? 0 : description.length());
        mem += (null == picBig ? 0 : picBig.length());
        mem += (null == picMiddle ? 0 : picMiddle.length());
        mem += (null == picSmall ? 0 : picSmall.length());
        mem += (null == picMini ? 0 : picMini.length());
        return mem;
    }

    protected void parse(JSONObject json) {
        // optString turns any absent key into an empty string rather than null.
        categoryId = json.optString("categoryID");
        categoryCode = json.optString("categoryCode");
        categoryType = json.optString("categoryType");
        categoryName = json.optString("name");
        description = json.optString("description");

        // Sizes map largest first: picBig is 1000x1000, picMiddle 600x600, picSmall 320x320 and
        // picMini 240x240. Music's small and big images use 240 and 320 instead.
        picBig = getImagePath(json, "JPG-1000X1000-GROUP");
        picMiddle = getImagePath(json, "JPG-600X600-GROUP");
        picSmall = getImagePath(json, "JPG-320X320-GROUP");
        picMini = getImagePath(json, "JPG-240X240-GROUP");
    }
}
