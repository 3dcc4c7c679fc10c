/*
 * Holds a category of albums: its id, code, type, name, description, picture and a list of
 * AlbumNodelist children. parse always checks the response header first, then unwraps
 * response.docs as a single object before it reads the fields. Each child is parsed from nodeLists
 * by JSONHelper using an AlbumNodelist prototype. calculateMemSize adds 4 for the id, the string
 * lengths and the children's estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumCategory extends BaseObject {
	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	
	private List<AlbumNodelist> mItems;
	public int getId() {
		return mId;
	}
	public List<AlbumNodelist> getItems() {
		return mItems;
	}
	public String getCode() {
		return mCode;
	}
	public String getType() {
		return mType;
	}
	public String getName() {
		return mName;
	}
	public String getDescription() {
		return mDescription;
	}
	public String getPic() {
		return mPic;
	}
	
	@Override
	public String toString() {
		return "AlbumCategory [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", mId=" + mId
				+ ", mCode=" + mCode + ", mType=" + mType + ", mName=" + mName
				+ ", mDescription=" + mDescription + ", mPic=" + mPic
				+ ", \r\nmItems=" + mItems + "]\r\n";
	}
    public long calculateMemSize() {
        long result = 0;
        result += 4;
        result += (null == mCode ? 0 : mCode.length());
        result += (null == mType ? 0 : mType.length());
        result += (null == mName ? 0 : mName.length());
        result += (null == mDescription ? 0 : mDescription.length());
        result += (null == mPic ? 0 : mPic.length());
        
        if (!CollectionUtil.isEmpty(mItems)) {
            for (AlbumNodelist a : mItems) {
                result += a.calculateMemSize();
            }
        }
        return result;
    }
    @Override
    protected void parse(JSONObject o) {
            // Unlike Album, this calls parserResponseHeader even when the object has no
            // responseHeader key, and stops when it reports true.
            boolean info = parserResponseHeader(o);
            if(info){
                return;
            }
        if(o.has("response")){
            JSONObject response = o.optJSONObject("response");
            if(response.has("docs")){
                // Here docs is read as a single object, not as an array.
                o = response.optJSONObject("docs");
            }
        }
        mId = o.optInt("categoryID");
		mCode = o.optString("categoryCode");
		mType = o.optString("categoryType");
		mName = o.optString("name");
		mDescription = o.optString("description");
		// A null type is passed, so the picture comes from whatever getImagePath returns for no
		// particular size.
		mPic = getImagePath(o,null);
		JSONArray array = o.optJSONArray("nodeLists");
		JSONHelper<AlbumNodelist> helper = new JSONHelper<AlbumNodelist>();
		// If nodeLists is absent, the helper receives null.
		mItems = helper.parseJSONArray(array, new AlbumNodelist());
    }
}
