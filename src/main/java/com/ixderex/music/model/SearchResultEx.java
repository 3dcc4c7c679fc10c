/*
 * Holds a combined search result with three sections under response.docs: tracks under Items,
 * artists under Artists and albums under Albums. Each section has its own server total. Tracks are
 * parsed as SearchMusic and filtered by isValid. Artists and albums are stored as the helper
 * returns them.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 搜索结果
 */
public class SearchResultEx extends BaseObject {
	public String mQuery;
	public String mRsWords;

	public int mMusicCount;
	public List<Music> mMusics;

	public int mArtistCount;
	public List<Artist> mArtists;

	public int mAlbumCount;
	public List<Album> mAlbums;

	public SearchResultEx(String query) {
		super();
		this.mQuery = query;
	}

	@Override
	public String toString() {
		return "SearchResultEx [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mQuery="
				+ mQuery + ", mRsWords=" + mRsWords + ", mMusicCount=" + mMusicCount + ", mArtistCount=" + mArtistCount
				+ ", mAlbumCount=" + mAlbumCount + ", \r\nmMusics=" + mMusics + ", \r\nmArtists=" + mArtists
				+ ", \r\nmAlbums=" + mAlbums + "]\r\n";
	}

	/**
	 * Each int counter adds a fixed 4 to the estimate, and each list adds the sizes of its
	 * non-null elements.
	 */
	public long calculateMemSize() {
		long size = 0;
		size += (null == this.mQuery ? 0 : this.mQuery.length());
		size += (null == this.mRsWords ? 0 : this.mRsWords.length());

		size += 4;// mMusicCount
		if (!CollectionUtil.isEmpty(mMusics)) {
			for (Music obj : mMusics) {
				if (null != obj) {
					size += obj.calculateMemSize();
				}
			}
		}

		size += 4;// mArtistCount
		if (!CollectionUtil.isEmpty(mArtists)) {
			for (Artist obj : mArtists) {
				if (null != obj) {
					size += obj.calculateMemSize();
				}
			}
		}

		size += 4;// mAlbumCount
		if (!CollectionUtil.isEmpty(mAlbums)) {
			for (Album obj : mAlbums) {
				if (null != obj) {
					size += obj.calculateMemSize();
				}
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject object) {
		if (parserResponseHeader(object)) {
			return;
		}

		// Unlike the other result types, this parse reads with opt calls and has no try block, and
		// it expects response.docs to be an object.
		JSONObject response_obj = object.optJSONObject("response");
		JSONObject docs_obj = response_obj.optJSONObject("docs");

		/*----------------歌曲分析----------------*/
		JSONArray items_docsArr = docs_obj.optJSONArray("Items");
		// The counts are the server's totals and can be larger than the parsed list sizes. A
		// missing count reads as 0.
		mMusicCount = docs_obj.optInt("itemNumFound");
		List<Music> list = new JSONHelper<Music>().parseJSONArray(items_docsArr, new SearchMusic());
		if (null != list) {
			mMusics = new ArrayList<Music>();
			for (Music music : list) {
				if (music.isValid()) {
					mMusics.add(music);
				}
			}
		}
		/*----------------歌曲分析----------------*/

		/*----------------艺人分析----------------*/
		JSONArray artists_docsArr = docs_obj.optJSONArray("Artists");
		mArtistCount = docs_obj.optInt("artistNumFound");
		// The lists are assigned straight from the helper, so they can be null when a section is
		// missing.
		mArtists = new JSONHelper<Artist>().parseJSONArray(artists_docsArr, new SearchArtist());
		/*----------------艺人分析----------------*/

		/*----------------专辑分析----------------*/
		JSONArray albums_docsArr = docs_obj.optJSONArray("Albums");
		mAlbumCount = docs_obj.optInt("albumNumFound");
		mAlbums = new JSONHelper<Album>().parseJSONArray(albums_docsArr, new SearchAlbum());
		/*----------------专辑分析----------------*/

	}
}
