/*
 * Holds a chart category and its stations from a server reply. parse checks the response header,
 * then, when response.docs is an object, switches to reading from it and builds a
 * TopListDescription for each entry of stations. The category fields are then read from whichever
 * object it ended on, and calculateMemSize adds string lengths and each station's own size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 排行榜描述页面
 */
public class TopListDescriptionList extends BaseObject implements ImagePath {

	public String mId;

	public String mTitle;

	public String mCode;

	public String mType;

	public String mDescription;

	public String mPic;

	public List<TopListDescription> mItems;

	public void setItems(List<TopListDescription> items) {
		mItems = items;
	}

	/**
	 * Needs mItems set first, by setItems or by a parse that found stations.
	 */
	public void addItem(TopListDescription topListDesc) {
		mItems.add(topListDesc);
	}

	public List<TopListDescription> getItems() {
		return mItems;
	}

    @Override
    public String toString() {
        return "TopListDescriptionList [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription +
                ", mId=" + mId + 
                ", mTitle=" + mTitle + 
                ", mCode=" + mCode +
                ", mType=" + mType +
                ", mDescription=" + mDescription +
                ", mPic=" + mPic +
                ", \r\nmItems=" + mItems + "]\r\n";
    }
    
	public long calculateMemSize() {
		long memSize = 0;
		memSize += (null == mId ? 0 : mId.length());
		memSize += (null == mTitle ? 0 : mTitle.length());
		memSize += (null == mCode ? 0 : mCode.length());
		memSize += (null == mType ? 0 : mType.length());
		memSize += (null == mDescription ? 0 : mDescription.length());
		memSize += (null == mPic ? 0 : mPic.length());

		if (!CollectionUtil.isEmpty(mItems)) {
			for (TopListDescription item : mItems) {
				if (item != null) {
					memSize += item.calculateMemSize();
				}
			}
		}
		return memSize;
	}

    @Override
    protected void parse(JSONObject json) {

        // The header check runs whether or not a responseHeader key exists; a true result leaves
        // every field unchanged.
        if (parserResponseHeader(json))
            return;

        if (json.has("response")) {
            JSONObject jsonResponse = json.optJSONObject("response");

            if (null != jsonResponse) {
                Object jsonDocs = jsonResponse.opt("docs");
                // Only an object docs is followed; an array or missing docs leaves json as the
                // top-level reply.
                if (jsonDocs instanceof JSONObject) {
                    json = (JSONObject) jsonDocs;
                    // 榜单列表
                    if (json.has("stations")) {
                        JSONArray jsonStationsItem = json.optJSONArray("stations");
                        mItems = new JSONHelper<TopListDescription>().parseJSONArray(jsonStationsItem,
                                new TopListDescription());
                    }
                }
            }
        }

        // These reads use json as rebound above: the docs object when there was one, otherwise the
        // original reply, where a missing categoryID gives mId "0".
        mId = String.valueOf(json.optInt("categoryID"));
        mTitle = json.optString("name");
        mCode = json.optString("categoryCode");
        mType = json.optString("categoryType");
        mDescription = json.optString("description");
        mPic = getImagePath(json, "JPG-600X600-STATION");
    }
}
