/*
 * Models a hot-keyword list. parse reads the list fields and a "kvs" array of HotKeywordItem from
 * "response.docs" when that is an object, or from the passed object otherwise, and then validate
 * drops items whose type code falls outside 1 to 5. The derived views come from the surviving
 * items: getMusics collects the Music of song items, and getArtistIds and getAlbumIds join the
 * codes of artist and album items into comma-separated lists. mArtists and mAlbums are set only
 * through their setters, never by parse, and calculateMemSize counts the list fields and items but
 * not these lists.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotKeyword extends BaseObject implements ImagePath {
	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	private int mRank;
	private int mTotal;
	private String mModifyDate;
	private int mHavemore;

	private List<HotKeywordItem> mItems = new ArrayList<HotKeywordItem>();
	/**
	 * getMusics fills this lazily and keeps it afterwards; later setItems or addItem calls do not
	 * rebuild it.
	 */
	private List<Music> mMusics;
	private List<Artist> mArtists;
	private List<Album> mAlbums;

	@Override
	public String toString() {
		return "HotKeyword [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", mId=" + mId
				+ ", mCode=" + mCode + ", mType=" + mType + ", mName=" + mName
				+ ", mDescription=" + mDescription + ", mPic=" + mPic
				+ ", mRank=" + mRank + ", mTotal=" + mTotal
				+ ", mModifyDate=" + mModifyDate + ", mHavemore=" + mHavemore
				+ ", \r\nmItems=" + mItems + ", \r\nmMusics=" + mMusics
				+ ", \r\nmArtists=" + mArtists + ", \r\nmAlbums=" + mAlbums + "]\r\n";
	}

	public int getId() {
		return mId;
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

	public int getRank() {
		return mRank;
	}

	public int getTotal() {
		return mTotal;
	}

	public int getHavemore() {
		return mHavemore;
	}

	public String getModifyDate() {
		return mModifyDate;
	}

	public void addItem(HotKeywordItem item) {
		mItems.add(item);
	}

	public void setItems(List<HotKeywordItem> items) {
		mItems = items;
	}

	public List<HotKeywordItem> getItems() {
		return mItems;
	}
	
	public List<Music> getMusics() {
		// The list is built only while the cache is null and items exist. An empty result is
		// stored back as null, so a list without songs is rescanned on each call and returns null.
		if(null == mMusics && !CollectionUtil.isEmpty(mItems)){
			mMusics = new ArrayList<Music>();
			for(HotKeywordItem item : mItems){
				if(HotKeywordItem.FOCUS_IMAGE_TYPE_MUSIC == item.mType 
						&& null != item.mItem){
					mMusics.add(item.mItem);
				}
			}
			if(mMusics.isEmpty())
				mMusics = null;
		}
		return mMusics;
	}
	
	public List<Artist> getArtists() {
		return mArtists;
	}

	public void setArtists(List<Artist> artists) {
		mArtists = artists;
	}
	
	public List<Album> getAlbums() {
		return mAlbums;
	}

	public void setAlbums(List<Album> albums) {
		mAlbums = albums;
	}

	/**
	 * Each matching code is appended after a comma, and the leading comma is removed at the end:
	 * codes "12" and "34" give ",12,34", returned as "12,34". When there are no artist items, the
	 * method returns null.
	 */
	public String getArtistIds() {
		StringBuilder mArtistIds = new StringBuilder();
		if(!CollectionUtil.isEmpty(mItems)){
			for(HotKeywordItem item : mItems){
				if(HotKeywordItem.FOCUS_IMAGE_TYPE_ARTIST == item.mType ){
					mArtistIds.append(",").append(item.mCode);
				}
			}
		}
		if(mArtistIds.length() > 0)
			return mArtistIds.deleteCharAt(0).toString();
		else
			return null;

	}
	
	/**
	 * This uses the same joining as getArtistIds, over items with the album code 2.
	 */
	public String getAlbumIds() {
		StringBuilder mAlbumIds = new StringBuilder();
		if(!CollectionUtil.isEmpty(mItems)){
			for(HotKeywordItem item : mItems){
				if(HotKeywordItem.FOCUS_IMAGE_TYPE_ALBUM == item.mType ){
					mAlbumIds.append(",").append(item.mCode);
				}
			}
		}
		if(mAlbumIds.length() > 0)
			return mAlbumIds.deleteCharAt(0).toString();
		else
			return null;

	}
	
	public int size(){
		if(mItems == null){
			return 0;
		}
		
		return mItems.size();
	}

	@Override
	protected void parse(JSONObject jo) {
		if (jo.has("responseHeader") && parserResponseHeader(jo))
			return;

		if (jo.has("response")) {
			JSONObject response = jo.optJSONObject("response");
			if (null != response) {
				Object docs = response.opt("docs");
				if (docs instanceof JSONObject) {
					jo = (JSONObject) docs;
				}
			}
		}

		mId = jo.optInt("categoryID");
		mCode = jo.optString("categoryCode");
		mType = jo.optString("categoryType");
		mName = jo.optString("name");
		mDescription = jo.optString("description");
		mPic = getImagePath(jo, "JPG-NXN-NODELIST");
		mRank = jo.optInt("rank");
		mTotal = jo.optInt("total");
		mHavemore = jo.optInt("havemore");
		mModifyDate = jo.optString("modifydate");
		
		// Unlike FocusList, "kvs" is read here from the same object as the list fields, whether
		// that object is docs or the one passed in.
		if (jo.has("kvs")) {
			JSONArray jsonArr = jo.optJSONArray("kvs");
			JSONHelper<HotKeywordItem> helper = new JSONHelper<HotKeywordItem>();
			mItems = helper.parseJSONArray(jsonArr, 
					new HotKeywordItem());
			validate();
		}
	}

	/**
	 * This removes through the iterator so the list can shrink mid-loop. Null entries are kept,
	 * and content types that HotKeywordItem maps to 0, such as CT_RADIO or CT_RANKLIST, are
	 * removed.
	 */
	private void validate() {
		if (mItems == null) {
			return;
		}
	
		Iterator<HotKeywordItem> iter = mItems.iterator();
		HotKeywordItem entry;
		while (iter.hasNext()) {
			entry = iter.next();
			if (null != entry) {
				if (entry.validate() == false) {
					iter.remove();
				}
			}
		}
	}
	
	public long calculateMemSize() {
		long total = 0;
		total += 4; // int mId;
		total += null == mCode ? 0 : mCode.length();
		total += null == mType ? 0 : mType.length();
		total += null == mName ? 0 : mName.length();
		total += null == mDescription ? 0 : mDescription.length();
		total += null == mPic ? 0 : mPic.length();
		total += 4; // int mRank;
		total += 4; // int mTotal;
		total += 4; // int mHavemore;
		total += null == mModifyDate ? 0 : mModifyDate.length();

		if (CollectionUtil.isEmpty(mItems))
			return total;
		for (HotKeywordItem item : mItems) {
			if (null == item)
				continue;
			total += item.calculateMemSize();
		}
		return total;
	}
}
