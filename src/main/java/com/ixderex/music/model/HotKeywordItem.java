/*
 * Represents one hot-keyword entry parsed from JSON. parse maps "contentType" to one of five type
 * codes, copies the description, the name, the "contentID" as text and one image path, and parses
 * a nested "item" into a Music when present. Any other content type gets code 0, which validate
 * rejects, so HotKeyword drops the entry. calculateMemSize adds string lengths, 4 for mType, and
 * the Music estimate.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class HotKeywordItem extends BaseObject implements ImagePath {

	public static final int FOCUS_IMAGE_TYPE_ARTIST   = 1; // 歌手
	public static final int FOCUS_IMAGE_TYPE_ALBUM    = 2; // 专辑
	public static final int FOCUS_IMAGE_TYPE_TOPIC    = 3; // 专题
	public static final int FOCUS_IMAGE_TYPE_MUSIC    = 4; // 歌曲
	public static final int FOCUS_IMAGE_TYPE_SONGLIST = 5; // 歌单

	private final static String CT_ARTIST = "CT_ARTIST";
	private final static String CT_ALBUM = "CT_ALBUM";
	private final static String CT_SUBJECT = "CT_SUBJECT";
	private final static String CT_SONG = "CT_SONG";
	private final static String CT_SONGLIST = "CT_SONGLIST";

	public String mImageUrl;
	public String mDescription;
	public int mType; // 1:艺术家; 2:专辑; 3:专题; 4:歌曲; 5:歌单
	public String mCode;
	public String mName;
	public Music mItem;

	@Override
	public String toString() {
		return "HotKeywordItem [mErrorCode=" + mErrorCode
				+ ", mErrorDescription=" + mErrorDescription + ", mImageUrl=" + mImageUrl
				+ ", mDescription=" + mDescription + ", mName=" + mName
				+ ", mCode=" + mCode + ", mType=" + mType + ", \r\nmItem="
				+ mItem + "]\r\n";
	}

	@Override
	protected void parse(JSONObject JsonObject) {
		mType = getType(JsonObject.optString("contentType"));
		mDescription = JsonObject.optString("description");
		// A missing or non-numeric "contentID" becomes 0 and so the text "0";
		// HotKeyword.getArtistIds and getAlbumIds join these strings.
		mCode = String.valueOf(JsonObject.optInt("contentID"));
		mName = JsonObject.optString("name");
		mImageUrl = getImagePath(JsonObject, "JPG-NXN-KV");
		if (JsonObject.has("item")) {
			JSONObject item = JsonObject.optJSONObject("item");
			mItem = new Music();
			mItem.parse(item);
		}
	}

	/**
	 * Only five CT_ strings are recognised here, fewer than FocusItem knows, and any other value,
	 * including "" from a missing key, returns 0.
	 */
	private int getType(String contentType) {
		if (contentType.equals(CT_ARTIST)) {
			return FOCUS_IMAGE_TYPE_ARTIST;
		} else if (contentType.equals(CT_ALBUM)) {
			return FOCUS_IMAGE_TYPE_ALBUM;
		} else if (contentType.equals(CT_SUBJECT)) {
			return FOCUS_IMAGE_TYPE_TOPIC;
		} else if (contentType.equals(CT_SONG)) {
			return FOCUS_IMAGE_TYPE_MUSIC;
		} else if (contentType.equals(CT_SONGLIST)) {
			return FOCUS_IMAGE_TYPE_SONGLIST;
		} else{
			return 0;
		}
	}

	public long calculateMemSize() {
		long total = 0;
		total += (null == mImageUrl ? 0 : mImageUrl.length());
		total += (null == mDescription ? 0 : mDescription.length());
		total += 4; // int mType;
		total += (null == mName ? 0 : mName.length());
		total += (null == mCode ? 0 : mCode.length());

		if (null != mItem)
			total += mItem.calculateMemSize();
		return total;
	}
	
	/**
	 * This must match the constants above: the range 1 to 5 covers every code getType can return
	 * except 0.
	 */
	public boolean validate() {
		return mType >= 1 && mType <= 5;
	}
}
