/*
 * Describes a channel playlist: status, names, category id, song count, three cover images and its
 * tracks. parse accepts either a wrapped response, where the channel sits in response.docs, or the
 * channel object itself. It then fills the fields and parses stationItems into Music objects.
 * calculateMemSize estimates size from string lengths, 4 for the int, and the sizes of the tracks.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @title ServRadio.java
 * @description 频道相关的歌单
 */
public class ServRadio extends BaseObject implements ImagePath {

	private String mStatus;
	private String mChName;
	private String mChSname;
	/**
	 * Filled from the numeric categoryID, so a missing id becomes "0".
	 */
	private String mPlaylistID;
	/**
	 * 歌曲总计
	 */
	private int mTotalSong;
	/**
	 * 封面图
	 */
	private String mPicBig;
	/**
	 * 缩略图
	 */
	private String mPicSmall;
	/**
	 * 视觉图
	 */
	private String mPicKV;

	private List<Music> mItems;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "ServRadio [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mStatus="
				+ mStatus + ", mChName=" + mChName + ", mChSname=" + mChSname + ", mPlaylistID=" + mPlaylistID
				+ ", mTotalSong=" + mTotalSong + ", mPicBig=" + mPicBig + ", mPicSmall=" + mPicSmall + ", mPicKV="
				+ mPicKV + ", \r\nmItems=" + mItems + "]\r\n";
	}

	/**
	 * @return the mTotalSong
	 */
	public int getTotalSong() {
		return mTotalSong;
	}

	/**
	 * @param mTotalSong
	 *            the mTotalSong to set
	 */
	public void setTotalSong(int mTotalSong) {
		this.mTotalSong = mTotalSong;
	}

	/**
	 * @return the mPlaylistID
	 */
	public String getPlaylistID() {
		return mPlaylistID;
	}

	/**
	 * @param mPlaylistID
	 *            the mPlaylistID to set
	 */
	public void setPlaylistID(String mPlaylistID) {
		this.mPlaylistID = mPlaylistID;
	}

	/**
	 * @return the mStatus
	 */
	public String getStatus() {
		return mStatus;
	}

	/**
	 * @return the mPicBig
	 */
	public String getPicBig() {
		return mPicBig;
	}

	/**
	 * @return the mPicSmall
	 */
	public String getPicSmall() {
		return mPicSmall;
	}

	/**
	 * @return the mPicKV
	 */
	public String getPicKV() {
		return mPicKV;
	}

	/**
	 * @param mStatus
	 *            the mStatus to set
	 */
	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	/**
	 * @return the mChName
	 */
	public String getCh_name() {
		return mChName;
	}

	/**
	 * @param mChName
	 *            the mChName to set
	 */
	public void setCh_name(String mChName) {
		this.mChName = mChName;
	}

	/**
	 * @return the mChSname
	 */
	public String getCh_sname() {
		return mChSname;
	}

	/**
	 * @param mChSname
	 *            the mChSname to set
	 */
	public void setCh_sname(String mChSname) {
		this.mChSname = mChSname;
	}

	/**
	 * @return the mItems
	 */
	public List<Music> getItems() {
		return mItems;
	}

	/**
	 * @param mItems
	 *            the mItems to set
	 */
	public void setItems(List<Music> mItems) {
		this.mItems = mItems;
	}

	/**
	 * Counts string lengths as characters and adds 4 for mTotalSong. Null members add nothing.
	 */
	public long calculateMemSize() {
		long size = 0;
		size += (null == this.mStatus ? 0 : this.mStatus.length());
		size += (null == this.mChName ? 0 : this.mChName.length());
		size += (null == this.mChSname ? 0 : this.mChSname.length());
		size += (null == this.mPlaylistID ? 0 : this.mPlaylistID.length());
		size += 4;// mTotalSong
		size += (null == this.mPicBig ? 0 : this.mPicBig.length());
		size += (null == this.mPicSmall ? 0 : this.mPicSmall.length());
		size += (null == this.mPicKV ? 0 : this.mPicKV.length());

		if (!CollectionUtil.isEmpty(this.mItems)) {
			for (Music obj : this.mItems) {
				if (null != obj) {
					size += obj.calculateMemSize();
				}
			}
		}
		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parse(JSONObject object) {
		// The header is checked only when one is present, so a bare channel object skips the
		// check.
		if (object.has("responseHeader")) {
			if (parserResponseHeader(object)) {
				return;
			}
		}

		if (object.has("response")) {
			JSONObject obj = object.optJSONObject("response");
			if (null != obj) {
				// The parser switches to the docs object only when docs is an object. Otherwise
				// the outer object itself is read.
				if (obj.opt("docs") instanceof JSONObject) {
					object = obj.optJSONObject("docs");
				}
			}
		}

		// Status is always set to "0" after a successful parse; the document does not supply it.
		mStatus = "0";
		mChName = object.optString("name");
		mChSname = object.optString("description");
		mPlaylistID = String.valueOf(object.optInt("categoryID"));
		mTotalSong = object.optInt("total");
		// Three image variants are read from the same object using the size keys of the genre
		// covers.
		mPicSmall = getImagePath(object, "JPG-320X320-GENRE");
		mPicBig = getImagePath(object, "JPG-600X600-GENRE");
		mPicKV = getImagePath(object, "JPG-NXN-GENRE");

		// Tracks are replaced only when stationItems is present. Otherwise mItems keeps whatever
		// it held before.
		if (object.has("stationItems")) {
			JSONArray requestdetailsArr = null;
			requestdetailsArr = object.optJSONArray("stationItems");
			JSONHelper<Music> helper = new JSONHelper<Music>();
			mItems = helper.parseJSONArray(requestdetailsArr, new Music());
		}
	}

}
