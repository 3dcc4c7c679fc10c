/*
 * Holds one shared song parsed from a server reply and gives an approximate memory size for it.
 * parse first lets the inherited response-header check stop it, then reads the text fields and
 * three album image sizes from response.docs. calculateMemSize adds up the lengths of the text
 * fields, and isValid and isValidId give quick checks on the item id.
 */
package com.ixderex.music.model;

import com.ixderex.utils.TextUtil;

import org.json.JSONObject;

/**
 * 分享歌曲
 */
public class ShareMusic extends BaseObject implements ImagePath {
    
    public String mItemId;
    
    public String mPicPremium;
    
    public String mPicBig;
    
    public String mPicSmall;
    
    public String mName;
    
    public String mDescription;
    
    public String mItemUrl;
    
    public String mPlayerUrl;

    public String mLrcUrl;
    
    @Override
    public String toString() {
        return "ShareMusic [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription + 
                ", mItemId=" + mItemId + 
                ", mPicPremium=" + mPicPremium + 
                ", mPicBig=" + mPicBig + 
                ", mPicSmall=" + mPicSmall + 
                ", mName=" + mName +
                ", mDescription=" + mDescription + 
                ", mItemUrl=" + mItemUrl + 
                ", mPlayerUrl=" + mPlayerUrl + 
                ", mLrcUrl=" + mLrcUrl + "]\r\n";
    }

    /**
     * Counts characters, not bytes: each non-null string adds its length and null adds 0, so an
     * item id of "123" and a name of "Hi" with the rest null gives 5. mLrcUrl is counted too,
     * though parse does not assign it, so it adds only what was set from outside.
     */
    public long calculateMemSize() {
        long memSize = 0;
        memSize += (mItemId == null ? 0 : mItemId.length());
        memSize += (mPicPremium == null ? 0 : mPicPremium.length());
        memSize += (mPicBig == null ? 0 : mPicBig.length());
        memSize += (mPicSmall == null ? 0 : mPicSmall.length());
        memSize += (mName == null ? 0 : mName.length());
        memSize += (mDescription == null ? 0 : mDescription.length());
        memSize += (mItemUrl == null ? 0 : mItemUrl.length());
        memSize += (mPlayerUrl == null ? 0 : mPlayerUrl.length());
        memSize += (mLrcUrl == null ? 0 : mLrcUrl.length());

        return memSize;
    }
    
    @Override
    protected void parse(JSONObject json) {

        // When parserResponseHeader returns true the method stops here and leaves every field at
        // its earlier value.
        if (json.has("responseHeader")) {
            if (parserResponseHeader(json))
                return;
        }

        // A missing or non-object response or docs ends parsing quietly, so the song fields stay
        // as they were.
        JSONObject jsonResponse = json.optJSONObject("response");
        if (jsonResponse == null)
            return;
        JSONObject jsonDocs = jsonResponse.optJSONObject("docs");
        if (jsonDocs == null)
            return;

        mItemId = jsonDocs.optString("itemID");

        mName = jsonDocs.optString("name");

        mDescription = jsonDocs.optString("description");

        mItemUrl = jsonDocs.optString("itemURL");

        mPlayerUrl = jsonDocs.optString("playerURL");

        // Each size is looked up by its own key through getImagePath, largest to smallest.
        mPicPremium = getImagePath(jsonDocs, "JPG-1000X1000-ALBUM");
        mPicBig = getImagePath(jsonDocs, "JPG-600X600-ALBUM");
        mPicSmall = getImagePath(jsonDocs, "JPG-320X320-ALBUM");
    }
    
    /**
     * Only the id decides validity: an object with a name and urls but an mItemId that TextUtil
     * reports as empty is invalid.
     */
    public boolean isValid() {
        if (TextUtil.isEmpty(mItemId)) {
            return false;
        }
        return true;
    }

    /**
     * Zero and negative ids are rejected, e.g. 0 gives false and 1 gives true.
     */
    public static boolean isValidId(long itemID) {
        if (itemID <= 0) {
            return false;
        }
        return true;
    }
}
