/*
 * Fills the inherited Artist fields from a search-result object with capitalised keys. Gender and
 * region code are mapped through RegionAndSexUtil, and the one region code gives both area and
 * country. Description, counts, birthday and avatar urls come from the Attribute object only when
 * it exists.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.RegionAndSexUtil;

import org.json.JSONObject;

/**
 * 作者
 * 
 */
public class SearchArtist extends Artist {
	@Override
	protected void parse(JSONObject jobj) {
		mArtistId = jobj.optString("ArtistID");
		mName = jobj.optString("Name");
		mGender = RegionAndSexUtil.getGender(jobj.optString("Gender"));
		String regionCode = jobj.optString("RegionCode");
		mArea = RegionAndSexUtil.getRegionType(regionCode);
		mCountry = RegionAndSexUtil.getCountry(regionCode);

		JSONObject attribute = jobj.optJSONObject("Attribute");
		if (null != attribute) {
			mIntro = attribute.optString("Description");
			mAlbumCount = attribute.optString("AlbumCount");
			mMusicCount = attribute.optString("ItemCount");
			mBirthday = attribute.optString("Birthday");
			mPic1000 = ImageUtil.createImageUrl(attribute.optString("JPG-1000X1000-ARTIST"));
			mAvatarBig = ImageUtil.createImageUrl(attribute.optString("JPG-600X600-ARTIST"));
			mAvatarMiddle = ImageUtil.createImageUrl(attribute.optString("JPG-320X320-ARTIST"));
			mAvatarSmall = ImageUtil.createImageUrl(attribute.optString("JPG-240X240-ARTIST"));
			// Both the small and the mini avatar come from the 240x240 key.
			mAvatarMini = ImageUtil.createImageUrl(attribute.optString("JPG-240X240-ARTIST"));
		}
	}
}
