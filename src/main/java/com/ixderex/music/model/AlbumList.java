/*
 * Holds a page of albums together with its total, havemore flag and item count. parse reads the
 * albums from whichever shape it finds: a docs object holding total, havemore and albums, a plain
 * docs array, a paginator, or a favourite_list. It then normalises an empty result to null and
 * sets mCount. isValidPrice removes priced albums from a given list in place.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumList extends BaseObject {
	private int mCount;
	private List<Album> mItems;
	private int mTotal;
	private int mHavemore;

	public int getTotal() {
		return mTotal;
	}

	public int getHavemore() {
		return mHavemore;
	}

	public void addItem(Album album) {
		mItems.add(album);
	}

	public List<Album> getItems() {
		return mItems;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

	public void setItems(List<Album> items) {
		this.mItems = items;
	}

	@Override
	public String toString() {
		return "AlbumList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mCount=" + mCount + ", mTotal="
				+ mTotal + ", mHavemore=" + mHavemore + ", \r\nmItems=" + mItems
				+ "]\r\n";
	}

    /**
     * Adds 12 bytes for the three ints, plus each non-null album's estimate. Example: two albums
     * of 13 each give 12+26=38.
     */
    public long calculateMemSize() {
        long result = 0;
        result += 4;    // mCount int
        result += 4;    // mTotal int
        result += 4;    // mHavemore int
        
        if (CollectionUtil.isEmpty(mItems)) {
            return result;
        }
        
        for (Album a : mItems) {
            if (null == a)
                continue;
            result += a.calculateMemSize();
        }
        
        return result;
    }

    @Override
    protected void parse(JSONObject o) {
        if(o.has("responseHeader")){
            boolean info = parserResponseHeader(o);
            if(info){
                return;
            }
        }
        if(o.has("response")){
            JSONObject head = o.optJSONObject("response");
            // numFound sets the total first; a docs object can override it with its own total.
            mTotal = head.optInt("numFound");
            if(head.has("docs")){
                Object obj = head.opt("docs");
                if(obj instanceof JSONObject){
                    o = (JSONObject) obj;
                    mTotal = o.optInt("total");
                    mHavemore = o.optInt("havemore");
                    if(o.has("albums")){
                        JSONArray array = o.optJSONArray("albums");
                        JSONHelper<Album> helper = new JSONHelper<Album>();
                        mItems = helper.parseJSONArray(array, new Album());
                    }
                }else if(obj instanceof JSONArray){
                    // A docs array is taken directly as the album list, and mHavemore stays 0.
                    JSONArray array = (JSONArray)obj;
                    JSONHelper<Album> helper = new JSONHelper<Album>();
                    mItems = helper.parseJSONArray(array, new Album());
                }
            }
        }
        
        JSONObject paginator = null;
        // o may already be the docs object at this point, so paginator and favourite_list are
        // looked up there when docs was an object.
        if (o.has("paginator")) {
            paginator = o.optJSONObject("paginator");
            mTotal = paginator.optInt("total_result");
        }
        
        // A favourite_list replaces any albums parsed earlier.
        if (o.has("favourite_list")) {
            JSONArray array = o.optJSONArray("favourite_list");
            JSONHelper<Album> helper = new JSONHelper<Album>();
            mItems = helper.parseJSONArray(array, new Album());
        }
        
        // Empty results become null, so callers of getItems must check for null; otherwise the
        // count is the list size, so three albums give mCount 3.
        if (CollectionUtil.isEmpty(mItems)) {
            mItems = null;
            mCount = 0;
        } else {
            mCount = mItems.size();
        }
    }

    /**
     * 过滤掉价格大于0的专辑.
     */
    public synchronized void isValidPrice(List<Album> list) {
        // Changes the caller's list in place, which requires an iterator that supports remove; the
        // lock is on this AlbumList, not on the list passed in.
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        Iterator<Album> iterator = list.iterator();
        while (iterator.hasNext()) {
            Album item = iterator.next();
            // Albums whose price code is above 0 are removed.
            if (!item.isValidPrice()) {
                iterator.remove();
            }
        }
    }
}
