/*
 * Names the image variants, by pixel size and kind of item, that models pass to BaseObject's
 * getImagePath to pick an image out of a JSON object. Implementing the interface, as
 * HotKeywordList and LrcPic do, lets those classes use the constants without qualifying them.
 */
package com.ixderex.music.model;

public interface ImagePath {
	/** 歌单*/
	public static final String JPG_240X240_GROUP = "JPG-240X240-GROUP";
	public static final String JPG_320X320_GROUP = "JPG-320X320-GROUP";
	public static final String JPG_600X600_GROUP = "JPG-600X600-GROUP";
	public static final String JPG_1000X1000_GROUP = "JPG-1000X1000-GROUP";
	
	/** 专辑 */
	public static final String JPG_240X240_ALBUM = "JPG-240X240-ALBUM";
	public static final String JPG_320X320_ALBUM = "JPG-320X320-ALBUM";
	public static final String JPG_600X600_ALBUM = "JPG-600X600-ALBUM";
	public static final String JPG_1000X1000_ALBUM = "JPG-1000X1000-ALBUM";
	
	/** 艺人 */
	public static final String JPG_240X240_ARTIST = "JPG-240X240-ARTIST";
	public static final String JPG_320X320_ARTIST = "JPG-320X320-ARTIST";
	public static final String JPG_600X600_ARTIST = "JPG-600X600-ARTIST";
	public static final String JPG_1000X1000_ARTIST = "JPG-1000X1000-ARTIST";
	
	/** 电台分类*/
	public static final String JPG_320X320_GENRE = "JPG-320X320-GENRE";
	public static final String JPG_600X600_GENRE = "JPG-600X600-GENRE";
	/**
	 * The NXN genre variant is the one HotKeywordList.parse reads for its category picture.
	 */
	public static final String JPG_NXN_GENRE = "JPG-NXN-GENRE";
	
	/** 自动推荐台 */
	public static final String JPG_320X320_STATION = "JPG-320X320-STATION";
	public static final String JPG_600X600_STATION = "JPG-600X600-STATION";
	public static final String JPG_NXN_STATION = "JPG-NXN-STATION";
	
	/** 智能电台 */
	public static final String JPG_320X320_KV = "JPG-320X320-KV";
	public static final String JPG_600X600_KV = "JPG-600X600-KV";
	public static final String JPG_NXN_KV = "JPG-NXN-KV";
	
	/** 节目单电台图片*/
	public static final String JPG_320X320_NODELIST = "JPG-320X320-NODELIST";
	public static final String JPG_600X600_NODELIST = "JPG-600X600-NODELIST";
	public static final String JPG_NXN_NODELIST = "JPG-NXN-NODELIST";
}
