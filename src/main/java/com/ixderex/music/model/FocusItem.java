/*
 * Represents one focus entry (a "kvs" element) parsed from JSON. parse maps the "contentType"
 * string to one of the eight FOCUS_IMAGE_TYPE_ codes, copies the text fields and three image
 * paths, and parses a nested "item" object into a Music when that key exists. validate accepts
 * only codes 1 to 8, so an unrecognised content type, which getType turns into 0, fails it, and
 * FocusList.validate drops such entries after parsing a list. calculateMemSize adds string
 * lengths, 4 for mType, and the Music estimate.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class FocusItem extends BaseObject implements ImagePath {

	/**
	 * These are the codes stored in mType: getType maps each CT_ string below to the code on the
	 * same row, and validate relies on them spanning 1 to 8 without gaps.
	 */
	public static final int FOCUS_IMAGE_TYPE_ARTIST   = 1; // 歌手
	public static final int FOCUS_IMAGE_TYPE_ALBUM    = 2; // 专辑
	public static final int FOCUS_IMAGE_TYPE_TOPIC    = 3; // 专题
	public static final int FOCUS_IMAGE_TYPE_MUSIC    = 4; // 歌曲
	public static final int FOCUS_IMAGE_TYPE_SONGLIST = 5; // 歌单
	public static final int FOCUS_IMAGE_TYPE_RADIO    = 6; // 电台
	public static final int FOCUS_IMAGE_TYPE_RANKLIST = 7; // 排行榜
	public static final int FOCUS_IMAGE_TYPE_URL      = 8; // 活动

	private final static String CT_ARTIST = "CT_ARTIST";
	private final static String CT_ALBUM = "CT_ALBUM";
	private final static String CT_SUBJECT = "CT_SUBJECT";
	private final static String CT_SONG = "CT_SONG";
	private final static String CT_SONGLIST = "CT_SONGLIST";
	private final static String CT_RADIO = "CT_RADIO";
	private final static String CT_RANKLIST = "CT_RANKLIST";
	private final static String CT_URL = "CT_URL";

	public String mImageUrl;
	public String mDescription;
	public int mType; // 1:艺术家; 2:专辑; 3:专题; 4:歌曲; 5:歌单;6:电台; 7:排行榜; 8:活动
	public String mCode;
	public Music mItem;
	public String mTitle;
	public String mImageUrl_320;
	public String mImageUrl_600;

	@Override
	public String toString() {
		return "FocusItem [mImageUrl=" + mImageUrl + ", mTitle=" + mTitle
				+ ", mDescription=" + mDescription + ", mType=" + mType
				+ ", mImageUrl_320=" + mImageUrl_320 + ", mImageUrl_600="
				+ mImageUrl_600 + ", mCode=" + mCode + ", \r\nmItem=" + mItem
				+ "]\r\n";
	}

	@Override
	protected void parse(JSONObject JsonObject) {
		mType = getType(JsonObject.optString("contentType"));
		mDescription = JsonObject.optString("description");
		// optInt gives 0 for a missing or non-numeric "contentID", so mCode becomes "0" in that
		// case, while a value of 1234 becomes "1234".
		mCode = String.valueOf(JsonObject.optInt("contentID"));
		mTitle = JsonObject.optString("name");
		mImageUrl = getImagePath(JsonObject, "JPG-NXN-KV");
		mImageUrl_320 = getImagePath(JsonObject, "JPG-320X320-KV");
		mImageUrl_600 = getImagePath(JsonObject, "JPG-600X600-KV");

		if (JsonObject.has("item")) {
			JSONObject item = JsonObject.optJSONObject("item");
			mItem = new Music();
			mItem.parse(item);
		}
	}

	/**
	 * optString returns "" rather than null for a missing key, so contentType is a string here and
	 * an absent type falls through to 0.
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
		} else if (contentType.equals(CT_RADIO)) {
			return FOCUS_IMAGE_TYPE_RADIO;
		} else if (contentType.equals(CT_RANKLIST)) {
			return FOCUS_IMAGE_TYPE_RANKLIST;
		}else if (contentType.equals(CT_URL)) {
			return FOCUS_IMAGE_TYPE_URL;
		}else{
			return 0;
		}
	}

	public long calculateMemSize() {
		long total = 0;
		total += (null == mImageUrl ? 0 : mImageUrl.length());
		total += (null == mDescription ? 0 : mDescription.length());
		total += 4; // int mType;
		total += (null == mTitle ? 0 : mTitle.length());
		total += (null == mCode ? 0 : mCode.length());
		total += (null == mImageUrl_320 ? 0 : mImageUrl_320.length());
		total += (null == mImageUrl_600 ? 0 : mImageUrl_600.length());

		if (null != mItem)
			total += mItem.calculateMemSize();
		return total;
	}

	public boolean validate() {
		return mType >= 1 && mType <= 8;
	}
}
