/*
 * Models a music pack parsed from JSON that comes in one of two shapes. In a wrapped reply, the
 * "response.docs" array becomes the sub-pack list. In a bare pack object, the category fields,
 * three image paths, price, rank, paging counters and the "stations" sub-pack array are read
 * directly. Image paths come from getImagePath of the ImagePath interface, keyed by a size label.
 * calculateMemSize estimates the size as string lengths plus fixed byte counts for numbers, then
 * adds each sub-pack's own estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能:音乐包实体类<br>
 */
public class MusicPacks extends BaseObject implements ImagePath {

	private String categoryId;
	private String categoryCode;
	private String categoryType;
	private String categoryName;
	private String description;

	private String picBig;
	private String picMiddle;
	private String picSmall;

	private double price;
	private int subCount;
	private int rank;

	private String modifyDate;

	/**
	 * Paging counters are filled only when a bare pack object is parsed.
	 */
	private int offset;
	private int size;
	private int total;
	private int havemore;
	
	/**
	 * Sub-packs come from "response.docs" or from "stations", depending on which shape was parsed.
	 */
	private List<SubMusicPack> items;
	
	public String getCategoryId() {
		return categoryId;
	}
	public String getCategoryCode() {
		return categoryCode;
	}
	public String getCategoryType() {
		return categoryType;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public String getDescription() {
		return description;
	}
	public String getPicBig() {
		return picBig;
	}
	public String getPicMiddle() {
		return picMiddle;
	}
	public String getPicSmall() {
		return picSmall;
	}
	public double getPrice() {
		return price;
	}
	public int getRank() {
		return rank;
	}
	public String getModifyDate() {
		return modifyDate;
	}
	
	public List<SubMusicPack> getItems() {
		return items;
	}
	public int getSubCount() {
		return subCount;
	}
	
	/**
	 * Each string counts its length, price counts 8 and two ints count 4 each. For example,
	 * categoryId "12" and categoryName "Pop" with every other string null give 2+3+8+4+4 = 21
	 * before sub-packs are added. The local size shadows the paging field of the same name.
	 */
	public long calculateMemSize() {
		long size =
		// 引用类型的大小按引用指向的字符长度计算
		(null == categoryId ? 0 : categoryId.length())
				+ (null == categoryCode ? 0 : categoryCode.length())
				+ (null == categoryType ? 0 : categoryType.length())
				+ (null == categoryName ? 0 : categoryName.length())
				+ (null == description ? 0 : description.length())

				+ (null == picBig ? 0 : picBig.length())
				+ (null == picMiddle ? 0 : picMiddle.length())
				+ (null == picSmall ? 0 : picSmall.length())
				+
				// double为八个字节
				8
				+ 4 
				+ 4 
				+ (null == modifyDate ? 0 : modifyDate.length());
		if (!CollectionUtil.isEmpty(items)) {
			for (SubMusicPack subMPack : items) {
				size += subMPack.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject json) {
		// 解析响应头信息
		if (parserResponseHeader(json)) return;
		// The presence of a "response" object selects the wrapped shape, and in that branch the
		// category fields keep their earlier values.
		JSONObject mBody = json.optJSONObject("response");
		if (null != mBody) {
			JSONArray array = mBody.optJSONArray("docs");
			items = new JSONHelper<SubMusicPack>().parseJSONArray(array, new SubMusicPack());
		} else {
			categoryId = json.optString("categoryID");
			categoryCode = json.optString("categoryCode");
			categoryType = json.optString("categoryType");
			categoryName = json.optString("name");
			description = json.optString("description");
			// The three paths are looked up by label: NXN for big, 600X600 for middle and 320X320
			// for small.
			picBig = getImagePath(json, "JPG-NXN-NODELIST");
			picMiddle = getImagePath(json, "JPG-600X600-NODELIST");
			picSmall = getImagePath(json, "JPG-320X320-NODELIST");
			// optDouble yields NaN when "price" is missing or not numeric, while optInt and
			// optString fall back to 0 and "".
			price = json.optDouble("price");
			rank = json.optInt("rank");
			modifyDate = json.optString("modifydate");
			offset = json.optInt("offset");
			size = json.optInt("size");
			total = json.optInt("total");
			havemore = json.optInt("havemore");
			subCount = json.optInt("subCount");
			JSONArray array = json.optJSONArray("stations");
			items = new JSONHelper<SubMusicPack>().parseJSONArray(array,
					new SubMusicPack());
		}
	}
}
