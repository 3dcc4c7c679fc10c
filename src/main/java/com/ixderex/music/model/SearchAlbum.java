/*
 * Fills the inherited Album fields from a search-result object with capitalised keys, where artist
 * names and ids may be arrays or plain strings. Image urls come from size-specific keys in the
 * Attribute object, passed through ImageUtil.createImageUrl. The price code string is converted to
 * a float only when it is not empty.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专辑
 * 
 */
public class SearchAlbum extends Album {
	@Override
	protected void parse(JSONObject jobj) {
		mAlbumId = jobj.optString("AlbumID");
		mTitle = jobj.optString("Name");
		mPublishTime = jobj.optString("ReleaseDate");
		mVersion = jobj.optString("version");

		// opt returns null for a missing key, which matches neither branch and leaves mArtist
		// unchanged.
		Object object = jobj.opt("ArtistName");
		if (object instanceof JSONArray) {
			JSONArray array = (JSONArray) object;
			StringBuilder builder = new StringBuilder();
			int length = array.length();
			// A comma goes before each entry and the first one is removed, for example ["A", "B"]
			// builds ",A,B" and then "A,B"; an empty array leaves mArtist unchanged.
			for (int i = 0; i < length; i++) {
				builder.append(",").append(array.optString(i));
			}
			if (builder.length() > 0)
				mArtist = builder.deleteCharAt(0).toString();
		} else if (object instanceof String) {
			mArtist = String.valueOf(object);
		}

		// Joined the same way as the artist names, giving for example "11,22".
		object = jobj.opt("ArtistID");
		if (object instanceof JSONArray) {
			JSONArray array = (JSONArray) object;
			StringBuilder builder = new StringBuilder();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				builder.append(",").append(array.optString(i));
			}
			if (builder.length() > 0)
				mArtistId = builder.deleteCharAt(0).toString();
		} else if (object instanceof String) {
			mArtistId = String.valueOf(object);
		}

		JSONObject attribute = jobj.optJSONObject("Attribute");
		if (null != attribute) {
			mDescription = attribute.optString("description");
			// 描述的key也可能是大写的D
			if (TextUtil.isEmpty(mDescription)) {
				mDescription = attribute.optString("Description");
			}
			
			mPicBig = ImageUtil.createImageUrl(attribute.optString("JPG-600X600-ALBUM"));
			mPicSmall = ImageUtil.createImageUrl(attribute.optString("JPG-240X240-ALBUM"));
			mPic1000 = ImageUtil.createImageUrl(attribute.optString("JPG-1000X1000-ALBUM"));
			// The track count is read from the top-level object, but only when Attribute exists.
			mMusicCount = jobj.optInt("totaltrack");
		}

		String tempPrice = jobj.optString("AlbumPriceCode");
		// Parsed only when not empty, so a missing code keeps mAlbumPriceCode's previous value.
		if (!TextUtil.isEmpty(tempPrice)) {
			mAlbumPriceCode = Float.parseFloat(tempPrice);
		}
	}
}
