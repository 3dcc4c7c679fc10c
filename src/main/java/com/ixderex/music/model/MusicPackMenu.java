/*
 * MusicPackMenu is a category menu with paging data and a list of MusicPacks. parse handles two
 * shapes. A wrapped response fills only the items from response.docs. A bare category object fills
 * names, images, paging fields and the items from nodeLists.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicPackMenu extends BaseObject implements ImagePath {

    private String categoryId;
    private String categoryCode;
    private String categoryType;
    private String categoryName;
    private String description;
    private String picBig;
    private String picMiddle;
    private String picSmall;
    private String picMini;

    /**
     * Paging values are read only from a bare category object; they stay 0 after parsing a wrapped
     * response.
     */
    private int total;
    private int havemore;
    private int offset;
    private int size;
    private String modifyDate;
    private List<MusicPacks> items;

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

    public int getTotal() {
        return total;
    }

    public int getHavemore() {
        return havemore;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public List<MusicPacks> getItems() {
        return items;
    }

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

        // Adds 4 four times, matching the four int paging fields.
        mem += 4;
        mem += 4;
        mem += 4;
        mem += 4;

        mem += (null == modifyDate ? 0 : modifyDate.length());

        // Each pack's own size is added; a null or empty list adds nothing.
        if (!CollectionUtil.isEmpty(items)) {
            for (MusicPacks mp : items) {
                mem += mp.calculateMemSize();
            }
        }
        return mem;
    }

    protected void parse(JSONObject json) {
        // When parserResponseHeader returns true, nothing is parsed.
        if (parserResponseHeader(json)) {
            return;
        }

        JSONObject responseJSON = json.optJSONObject("response");
        // A wrapped response yields only the pack list, and the early return leaves every category
        // and paging field at its prior value.
        if (null != responseJSON) {
            JSONArray docsArray = responseJSON.optJSONArray("docs");
            items = new JSONHelper<MusicPacks>().parseJSONArray(docsArray,
                    new MusicPacks());

            return;
        }

        categoryId = json.optString("categoryID");
        categoryCode = json.optString("categoryCode");
        categoryType = json.optString("categoryType");
        categoryName = json.optString("name");
        description = json.optString("description");
        // Image sizes map the same way as in MusicPackGroup: 1000, 600, 320 and 240 from big to
        // mini.
        picBig = getImagePath(json, "JPG-1000X1000-GROUP");
        picMiddle = getImagePath(json, "JPG-600X600-GROUP");
        picSmall = getImagePath(json, "JPG-320X320-GROUP");
        picMini = getImagePath(json, "JPG-240X240-GROUP");
        offset = json.optInt("offset");
        size = json.optInt("size");
        total = json.optInt("total");
        havemore = json.optInt("havemore");
        modifyDate = json.optString("modifydate");
        // Packs for a bare category come from "nodeLists" rather than "docs".
        JSONArray nodeArray = json.optJSONArray("nodeLists");
        items = new JSONHelper<MusicPacks>()
                .parseJSONArray(nodeArray, new MusicPacks());
    }

}
