/*
 * Builds one searchable track from a search document, but only when the app key's channel passes
 * the document's ItemChannel rules. parse first runs the channel check through getChannelCode,
 * isContinue and isExpire, and returns early if the check fails. Otherwise it copies the scalar
 * fields and joins any artist or album arrays into comma-separated strings. It then derives the
 * lyric link from mId and the cover URLs from mAlbumId, so both ids must be set before those last
 * steps.
 */
package com.ixderex.music.model;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.onlinedata.ApiUrls;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;
import com.ixderex.utils.TimeUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMusic extends Music {
	private static final String WHITE = "1";
	private static final String BLACK = "0";

	public SearchMusic() {
		super();
	}
	
	/**
	 * Takes the first two characters of the app key, lowercased, as the channel code; an app key
	 * "ABxyz" gives "ab". A null or empty key gives null, and the isContinue overloads treat a
	 * null code as "keep".
	 */
	private String getChannelCode() {
		String appKey_channel = SDKEngine.getInstance().getAppkey();
		if (TextUtil.isEmpty(appKey_channel)) {
			return null;
		}
		return appKey_channel.substring(0, 2).toLowerCase();
	}
	
	/**
	 * Returns true when now falls outside the [startTime, expireTime] window, which means "rule
	 * not in force". An empty bound leaves that side of the window open, so a rule with both
	 * bounds empty never expires.
	 */
	private boolean isExpire(String startTime, String expireTime) {
		long now = TimeUtil.currentTimeMillis();
		if (!TextUtil.isEmpty(startTime)) {
			if (now < TimeUtil.parse(startTime, "yyyy-MM-dd HH:mm:ss.S")) {
				return true;
			}
		}
		if (!TextUtil.isEmpty(expireTime)) {
			if (now > TimeUtil.parse(expireTime, "yyyy-MM-dd HH:mm:ss.S")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Applies every channel rule line of the form "flag#code#start#end". One whitelist line makes
	 * the default "drop", and only a matching, unexpired whitelist entry restores "keep". A
	 * matching, unexpired blacklist entry means "drop". The first decisive match ends the loop.
	 * Example: the lines ["1#ab##", "1#cd##"] keep code "cd" and drop code "ef". Any exception,
	 * such as a line with fewer than four fields, yields true.
	 */
	private boolean isContinue(String code, JSONArray array) {
		try {
			boolean isContinue = true;
			if (null != code && null != array) {
				String line = null;
				String[] blocks = null;
				for (int i = 0, size = array.length(); i < size; i++) {
					line = array.optString(i);
					if (TextUtil.isEmpty(line)) {
						continue;
					}
					// The limit -1 keeps trailing empty fields, so "1#ab##" still splits into four
					// parts and both time bounds read as empty.
					blocks = line.split("#", -1);
					if (blocks[0].equals(WHITE)) {
						// 白名单
						isContinue = false;
						if (code.equals(blocks[1])) {
							if (!isExpire(blocks[2], blocks[3])) {
								isContinue = true;
								break;
							}
						}
					} else if (blocks[0].equals(BLACK)) {
						// 黑名单
						if (code.equals(blocks[1])) {
							if (!isExpire(blocks[2], blocks[3])) {
								isContinue = false;
								break;
							}
						}
					}
				}
			}
			return isContinue;
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * The same rule check for a single-string ItemChannel. With one line there is no loop or
	 * break, so the result comes from that line alone.
	 */
	private boolean isContinue(String code, String line) {
		try {
			boolean isContinue = true;
			if (null != code && null != line) {
				String[] blocks = line.split("#", -1);
				if (blocks[0].equals(WHITE)) {
					// 白名单
					isContinue = false;
					if (code.equals(blocks[1])) {
						if (!isExpire(blocks[2], blocks[3])) {
							isContinue = true;
						}
					}
				} else if (blocks[0].equals(BLACK)) {
					// 黑名单
					if (code.equals(blocks[1])) {
						if (!isExpire(blocks[2], blocks[3])) {
							isContinue = false;
						}
					}
				}
			}
			return isContinue;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	protected void parse(JSONObject object) {
		try {
			String channelCode = getChannelCode();
			// ItemChannel may be an array of rule lines or one line. Any other type, or a missing
			// key, skips the check and keeps the item.
			Object item_channel = object.opt("ItemChannel");
			if (item_channel instanceof JSONArray) {
				if (!isContinue(channelCode, (JSONArray) item_channel)) {
					return;
				}
			} else if (item_channel instanceof String) {
				if (!isContinue(channelCode, (String) item_channel)) {
					return;
				}
			}

			mId = object.optString("ItemID");
			mTitle = object.optString("Name");
			// optInt gives 0 when Rating is missing, so mRating becomes "0" and not an empty
			// string.
			mRating = String.valueOf(object.optInt("Rating"));
			mExclusivity = object.optInt("Exclusivity");
			mVersion = object.optString("version");
			mPriceCode = object.optString("priceCode");

			JSONObject attr = object.optJSONObject("Attribute");
			if (null != attr) {
				mArea = attr.optString("label");
				mDescription = attr.optString("Description");
				mFileDuration = attr.optString("Duration");
				mChannels = null;
			}

			// An array value is joined with commas, so ["a","b"] becomes "a,b" and an empty array
			// becomes "". A plain string is taken as is. Any other type leaves the field
			// unchanged. The same pattern repeats for ArtistName, AlbumID and AlbumName.
			Object artistIds = object.opt("ArtistID");
			if (artistIds instanceof JSONArray) {
				JSONArray array = (JSONArray) artistIds;
				StringBuilder sb = new StringBuilder();
				for (int i = 0, size = array.length(); i < size; i++) {
					sb.append(array.getString(i)).append(",");
				}
				mArtistId = sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "";
			} else if (artistIds instanceof String) {
				mArtistId = String.valueOf(artistIds);
			}

			Object artistNames = object.opt("ArtistName");
			if (artistNames instanceof JSONArray) {
				JSONArray array = (JSONArray) artistNames;
				StringBuilder sb = new StringBuilder();
				for (int i = 0, size = array.length(); i < size; i++) {
					sb.append(array.getString(i)).append(",");
				}
				mArtist = sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "";
			} else if (artistNames instanceof String) {
				mArtist = String.valueOf(artistNames);
			}

			Object albumIds = object.opt("AlbumID");
			if (albumIds instanceof JSONArray) {
				JSONArray array = (JSONArray) albumIds;
				StringBuilder sb = new StringBuilder();
				for (int i = 0, size = array.length(); i < size; i++) {
					sb.append(array.getString(i)).append(",");
				}
				mAlbumId = sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "";
			} else if (albumIds instanceof String) {
				mAlbumId = String.valueOf(albumIds);
			}

			mAlbumNo = mAlbumId;

			Object albumNames = object.opt("AlbumName");
			if (albumNames instanceof JSONArray) {
				JSONArray array = (JSONArray) albumNames;
				StringBuilder sb = new StringBuilder();
				for (int i = 0, size = array.length(); i < size; i++) {
					sb.append(array.getString(i)).append(",");
				}
				mAlbumTitle = sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "";
			} else if (albumNames instanceof String) {
				mAlbumTitle = String.valueOf(albumNames);
			}

			JSONArray psmArr = object.optJSONArray("Bitrate");
			if (null != psmArr) {
				bitrates = new ArrayList<String>();
				for (int i = 0, psmSize = psmArr.length(); i < psmSize; i++) {
					bitrates.add(psmArr.optString(i));
				}
			}

			// The lyric link is the configured lyric base URL with mId appended, so it depends on
			// ItemID parsed above.
			mLrcLink = new StringBuilder(ApiUrls.getInstance().lyricUrl).append(this.mId).toString();

			// Cover URLs of four sizes are built from the album id. Only fields that are still
			// empty are filled, so an image already set on the object is kept.
			if (!TextUtil.isEmpty(mAlbumId)) {
				if (TextUtil.isEmpty(mPicSmall)) {
					mPicSmall = ImageUtil.createUrl(mAlbumId, "album", "-JPG-240X240-");
				}
				if (TextUtil.isEmpty(mPicBig)) {
					mPicBig = ImageUtil.createUrl(mAlbumId, "album", "-JPG-320X320-");
				}
				if (TextUtil.isEmpty(mPicHuge)) {
					mPicHuge = ImageUtil.createUrl(mAlbumId, "album", "-JPG-600X600-");
				}
				if (TextUtil.isEmpty(mPicPremium)) {
					mPicPremium = ImageUtil.createUrl(mAlbumId, "album", "-JPG-1000X1000-");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
