/*
 * Wraps a list of AlbumCategory objects read from the array in response.docs. After the response
 * header check, each entry of that array is parsed by JSONHelper using an AlbumCategory prototype,
 * and calculateMemSize sums the children's estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumCategoryList extends BaseObject {
	
	List<AlbumCategory> mItems;

	public List<AlbumCategory> getItems() {
		return mItems;
	}

	@Override
	public String toString() {
		return "AlbumCategoryList [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", \r\nmItems="
				+ mItems + "]\r\n";
	}
    /**
     * Returns 0 when the list is null or empty.
     */
    public long calculateMemSize() {
        long result = 0;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (AlbumCategory a : mItems) {
                result += a.calculateMemSize();
            }
        }
        return result;
    }
    @Override
    protected void parse(JSONObject o) {
            // When the header check reports true, mItems stays as it was.
            boolean info = parserResponseHeader(o);
            if(info){
                return;
            }
        if(o.has("response")){
            JSONObject response = o.optJSONObject("response");
            if(response.has("docs")){
                JSONArray array = response.optJSONArray("docs");
                JSONHelper<AlbumCategory> helper =new JSONHelper<AlbumCategory>();
                mItems = helper.parseJSONArray(array, new AlbumCategory());
            }
        }
    }

}
