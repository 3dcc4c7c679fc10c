/*
 * Models one playlist or station entry parsed from a JSON object. It holds an id, title, library
 * id, two image paths, tag, listen, favorite and like counts, description, modify date and author.
 * When the object has "stationid", that integer replaces the "categoryID" string as the id, and
 * the "tags" array becomes a Genre list through JSONHelper. calculateMemSize sums string lengths,
 * 4 bytes per int field and each genre's estimate. The fields are protected, so subclasses read
 * and fill them directly.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistItems extends BaseObject implements ImagePath {
	protected String mListid;
	protected int mListenum;
	/**
	 * Read from the JSON key "favorivateCount".
	 */
	protected int mCollectnum;
	protected int mLikeCount;
	protected String mTitle;
	protected String mPic_300;
	protected String mPic_w300;
	protected String mTag;
	/**
	 * parse always resets width and height to 0; no setter is shown for either.
	 */
	protected int mWidth;
	protected int mHeight;
	protected String mDescription;
	protected String mLibraryID;
	protected String mModifyDate;
	protected String mAuthor;

	@Override
	public String toString() {
		return "PlaylistItems [mErrorCode="
				+ mErrorCode + ", mErrorDescription=" + mErrorDescription
				+ ", mListid=" + mListid + ", mListenum=" + mListenum
				+ ", mCollectnum=" + mCollectnum + ", mTitle=" + mTitle
				+ ", mPic_300=" + mPic_300 + ", mTag=" + mTag + ", mPic_w300="
				+ mPic_w300 + ", mWidth=" + mWidth + ", mHeight=" + mHeight
				+ ", mLikeCount=" + mLikeCount + ", mDescription="
				+ mDescription + ", mLibraryID=" + mLibraryID + ", mAuthor="
				+ mAuthor + ", mModifyDate=" + mModifyDate + "]" + "\r\n";
	}
	
	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String mAuthor) {
		this.mAuthor = mAuthor;
	}

	public String getModifyDate() {
		return mModifyDate;
	}

	public int getListenum() {
		return mListenum;
	}

	public void setListenum(int mListenum) {
		this.mListenum = mListenum;
	}

	public int getCollectnum() {
		return mCollectnum;
	}

	public void setCollectnum(int mCollectnum) {
		this.mCollectnum = mCollectnum;
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	public void setLikeCount(int mLikeCount) {
		this.mLikeCount = mLikeCount;
	}
	
	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getListid() {
		return mListid;
	}

	public void setListId(String mListid) {
		this.mListid = mListid;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getPic_300() {
		return mPic_300;
	}

	public String getTag() {
		return mTag;
	}

	public String getPic_w300() {
		return mPic_w300;
	}

	public void setPic_w300(String pic_w300) {
		this.mPic_w300 = pic_w300;
	}

	public String getmLibraryID() {
		return mLibraryID;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public List<Genre> getGenres() {
		return genres;
	}

	public void setGenres(List<Genre> genres) {
		this.genres = genres;
	}
	
	/**
	 * Assigned only when the parsed object has "stationid"; otherwise it keeps its previous value,
	 * which the setter can supply.
	 */
	protected List<Genre> genres;

	public long calculateMemSize() {
		// The five 4s cover the listen, collect and like counts plus width and height. For
		// example, listid "7" and title "Top" with other strings empty give 1+4+4+4+3+4+4 = 24.
		long size = (mListid == null ? 0 : mListid.length()) + 4 + 4 + 4
				+ (mTitle == null ? 0 : mTitle.length())
				+ (mPic_300 == null ? 0 : mPic_300.length())
				+ (mTag == null ? 0 : mTag.length())
				+ (mPic_w300 == null ? 0 : mPic_w300.length()) + 4 + 4
				+ (mDescription == null ? 0 : mDescription.length())
				+ (mLibraryID == null ? 0 : mLibraryID.length())
				+ (mModifyDate == null ? 0 : mModifyDate.length())
				+ (mAuthor == null ? 0 : mAuthor.length());
		// The null check skips genres for entries parsed without "stationid".
		if (null != genres) {
			for (Genre item : genres) {
				size += item.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject json) {
		// optString gives "" for missing keys, so these string fields are not null after parse.
		mListid = json.optString("categoryID");
		mTitle = json.optString("name");
		mLibraryID = json.optString("libraryID");
		mPic_300 = getImagePath(json, "JPG-320X320-STATION");
		mPic_w300 = getImagePath(json, "JPG-600X600-STATION");
		mTag = json.optString("tag");
		// Width and height are not read from JSON and are zeroed on every parse.
		mWidth = 0;
		mHeight = 0;
		mListenum = json.optInt("listenCount");
		mCollectnum = json.optInt("favorivateCount");
		mLikeCount = json.optInt("likeCount");
		mDescription = json.optString("description");
		mModifyDate = json.optString("modifydate");
		mAuthor = json.optString("author");
		if (json.has("stationid")) {
			// optInt turns stationid 42 into "42", and a non-numeric stationid into "0".
			mListid = String.valueOf(json.optInt("stationid"));
			JSONArray array = json.optJSONArray("tags");
			genres = new JSONHelper<Genre>().parseJSONArray(array, new Genre());
		}
	}
}
