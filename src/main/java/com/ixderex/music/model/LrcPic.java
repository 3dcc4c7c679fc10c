/*
 * Describes one song's lyric-picture entry: ids, title, the first artist with avatar images, and
 * album cover images, all read from one JSON document by parse. Image addresses come from
 * BaseObject's getImagePath with ImagePath keys, and calculateMemSize sums the string lengths. The
 * getters expose the images under size names rather than the field names.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class LrcPic extends BaseObject implements ImagePath {

	private String songID;
	private String title;
	private String author;
	private String lrclink;
	private String albumID;
	private String artistID;
	/**
	 * Album covers: pic_s1000 holds the 1000x1000 image, pic_s500 the 600x600 and pic_s180 the
	 * 240x240; the avatar fields hold the 600x600 and 240x240 artist images.
	 */
	private String pic_s1000;
	private String pic_s500;
	private String pic_s180;
	private String avatar_s500;
	private String avatar_s180;

	public String getSongID() {
		return songID;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getLrclink() {
		return lrclink;
	}

	public String getAlbumID() {
		return albumID;
	}

	public String getArtistID() {
		return artistID;
	}

	public String getPicHuge() {
		return pic_s1000;
	}

	public String getPicBig() {
		return pic_s500;
	}

	public String getPicSmall() {
		return pic_s180;
	}

	public String getAvatarBig() {
		return avatar_s500;
	}

	public String getAvatarSmall() {
		return avatar_s180;
	}

	public long calculateMemSize() {
		long size = 0;
		size += (songID == null ? 0 : songID.length())
				+ (title == null ? 0 : title.length())
				+ (author == null ? 0 : author.length())
				+ (lrclink == null ? 0 : lrclink.length())
				+ (albumID == null ? 0 : albumID.length())
				+ (artistID == null ? 0 : artistID.length())
				+ (pic_s1000 == null ? 0 : pic_s1000.length())
				+ (pic_s500 == null ? 0 : pic_s500.length())
				+ (pic_s180 == null ? 0 : pic_s180.length())
				+ (avatar_s500 == null ? 0 : avatar_s500.length())
				+ (avatar_s180 == null ? 0 : avatar_s180.length());
		return size;
	}

	@Override
	protected void parse(JSONObject obj) {
		songID = obj.optString("itemID");
		if (obj.has("datainfo")) {
			JSONObject datainfo = obj.optJSONObject("datainfo");
			title = datainfo.optString("name");
		}
		if (obj.has("artists")) {
			JSONArray artistArray = obj.optJSONArray("artists");
			// Only the first artist is read; an empty artists array leaves author, artistID and
			// the avatars null, whereas a missing artists key sets artistID to "0".
			if (artistArray.length() > 0) {
				JSONObject object = artistArray.optJSONObject(0);
				if (null != object) {
					author = object.optString("name");
					// optInt gives 0 for a missing or non-numeric artistID, so that case also ends
					// up as "0".
					artistID = String.valueOf(object.optInt("artistID"));
					
					avatar_s500 = getImagePath(object, JPG_600X600_ARTIST);
					avatar_s180 = getImagePath(object, JPG_240X240_ARTIST);
				}
			}
		} else {
			artistID = "0";
		}

		// A missing album key gives albumID "0"; an album value that is present but not an object
		// leaves albumID and all covers null.
		if (obj.has("album")) {
			JSONObject object = obj.optJSONObject("album");
			if (null != object) {
				albumID = String.valueOf(object.optInt("albumID"));
				
				pic_s1000 = getImagePath(object, JPG_1000X1000_ALBUM);
				pic_s500 = getImagePath(object, JPG_600X600_ALBUM);
				pic_s180 = getImagePath(object, JPG_240X240_ALBUM);
			}
		} else {
			albumID = "0";
		}
	}

	@Override
	public String toString() {
		return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", songID=" + songID + ", title=" + title
				+ ", author=" + author + ", lrclink=" + lrclink + ", albumID="
				+ albumID + ", pic_s1000=" + pic_s1000 + ", pic_s500="
				+ pic_s500 + ", avatar_s500=" + avatar_s500 + ", avatar_s180="
				+ avatar_s180 + ", pic_s180=" + pic_s180 + ", artistID="
				+ artistID + "]";
	}

}
