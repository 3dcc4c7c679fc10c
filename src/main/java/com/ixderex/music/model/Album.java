/*
 * Holds one album parsed from JSON, together with an optional list of its tracks as Music objects.
 * parse accepts several shapes: a plain album object, a response whose docs array supplies its
 * first entry, or an entry tagged with object_type "album", which supplies object_id and a
 * dateline. calculateMemSize estimates the footprint from string lengths plus fixed widths and
 * adds each track's own estimate. isValidPrice reports whether the price code is not above zero,
 * and AlbumList uses it to filter albums.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album extends BaseObject implements ImagePath{
	
	/**
	 * 专辑Id.
	 */
	public String mAlbumId;
	
	public String mArtistUid;
	
	public String mArtist;
	
	public String mTitle;
	
	public String mArtistId;
	
	public int mMusicCount;
	
	public String mDescription;
	
	public String mPublishTime;
	
	public String mPicSmall;
	
	public String mPicBig;
	
	public String mPublisher;
	
	/**
	 * This list is null until parse finds a songlist or setItems is called, and addItem on a null
	 * list throws NullPointerException.
	 */
	public List<Music> mItems;
	
	public String mPic1000;
	
	/**
	 * Remains 0 when albumPriceCode is absent or empty.
	 */
	public float mAlbumPriceCode;
	
	public String mCloudDate;
	
	// 版本标识
	public String mVersion;
	
	public void addItem(Music music){
		mItems.add(music);
	}
	
	public List<Music> getItems() {
	    return mItems;
	}
	
	public int getTotalCount() {
	    return mMusicCount;
	}
	
	public void setItems(List<Music> items) {
		this.mItems = items;
	}

	@Override
	public String toString() {
		return "Album [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mAlbumId=" + mAlbumId
				+ ", mArtistUid=" + mArtistUid + ", mArtist=" + mArtist
				+ ", mTitle=" + mTitle + ", mArtistId=" + mArtistId
				+ ", mMusicCount=" + mMusicCount + ", mDescription="
				+ mDescription + ", mPublishTime=" + mPublishTime
				+ ", mPicSmall=" + mPicSmall + ", mPicBig=" + mPicBig
				+ ", mPublisher=" + mPublisher + ", \r\nmItems=" + mItems + "]\r\n";
	}

    /**
     * Counts characters, not bytes, and adds 4 each for the int count and the float price.
     * Example: with an id of "123", a title of "Hi" and every other string null, the result is
     * 3+2+4+4=13.
     */
    public long calculateMemSize() {
        long result = 0;
        result += mAlbumId == null ? 0 : mAlbumId.length();
        result += mArtistUid == null ? 0 : mArtistUid.length();
        result += mArtist == null ? 0 : mArtist.length();
        result += mTitle == null ? 0 : mTitle.length();
        result += mArtistId == null ? 0 : mArtistId.length();
        result += 4;
        result += mDescription == null ? 0 : mDescription.length();
        result += mPublishTime == null ? 0 : mPublishTime.length();
        result += mPicSmall == null ? 0 : mPicSmall.length();
        result += mPicBig == null ? 0 : mPicBig.length();
        result += mPublisher == null ? 0 : mPublisher.length();
        result += 4 ;
        result += mCloudDate == null ? 0 : mCloudDate.length();
        result += mVersion == null ? 0 : mVersion.length();
        
        // A null or empty track list returns the scalar sum alone, and null tracks in the list are
        // skipped.
        if (CollectionUtil.isEmpty(mItems)) {
            return result;
        }
        
        for (Music m : mItems) {
            if (null == m)
                continue;
            result += m.calculateMemSize();
        }
        return result;
    }

    @Override
    protected void parse(JSONObject o) {
        // When parserResponseHeader reports true, parse returns at once and every field keeps its
        // previous value.
        if(o.has("responseHeader")){
            boolean info = parserResponseHeader(o);
            if(info){
                return;
            }
        }
		// When response.docs is a non-empty array, its first entry replaces o; otherwise the
		// remaining fields are read from the outer object.
		if (o.has("response")) {
			JSONObject response = o.optJSONObject("response");
			if (response.has("docs")) {
				Object obj = response.opt("docs");
				if (obj instanceof JSONArray) {
					JSONArray array = (JSONArray) obj;
					int len = array.length();
					if (len > 0) {
						o = array.optJSONObject(0);
					}
				}
			}
		}
		// Text that is not a number makes parseFloat throw NumberFormatException, which aborts the
		// rest of the parse.
		String priceCode = o.optString("albumPriceCode");
		if (!TextUtil.isEmpty(priceCode)) {
		    mAlbumPriceCode = Float.parseFloat(priceCode);
		}
		mAlbumId = o.optString("albumID");
		mVersion = o.optString("version");
		if (null != mAlbumId) {
			mAlbumId = mAlbumId.trim();
		}
		mTitle = o.optString("name");
		mPublishTime = o.optString("releasedate");
		mMusicCount = o.optInt("totaltrack");
		mDescription = o.optString("description");
		mPicSmall = getImagePath(o, "JPG-320X320-ALBUM");
		mPicBig = getImagePath(o, "JPG-600X600-ALBUM");
		mPic1000 = getImagePath(o, "JPG-1000X1000-ALBUM");
		JSONArray array = o.optJSONArray("cpInfo");
		if (null != array && array.length() > 0) {
			// The publisher is taken from the first cpInfo entry only.
			mPublisher = array.optJSONObject(0).optString("cpGroupName");
		}
		// mArtistUid is always reset to empty here; nothing from the JSON fills it.
		mArtistUid = "";
		array = o.optJSONArray("artists");
		if (null != array) {
			StringBuilder sbUid = new StringBuilder();
			StringBuilder sbName = new StringBuilder();
			int len = array.length();
			// Builds comma-joined ids and names and then strips the trailing comma. Example: the
			// artists 1/"A" and 2/"B" give mArtistId "1,2" and mArtist "A,B"; an empty array
			// leaves both fields unchanged.
			for (int i = 0; i < len; i++) {
				JSONObject artist = array.optJSONObject(i);
				sbUid.append(artist.optString("artistID"))
						.append(",");
				sbName.append(artist.optString("artistname"))
						.append(",");
			}
			if (sbUid.length() > 0) {
				mArtistId = sbUid.substring(0, sbUid.length() - 1);
			}
			if (sbName.length() > 0) {
				mArtist = sbName.substring(0, sbName.length() - 1);
			}
		}
		
		if (o.has("songlist")) {
		    JSONArray songs = o.optJSONArray("songlist");
		    JSONHelper<Music> helper = new JSONHelper<Music>();
		    mItems = helper.parseJSONArray(songs,
		            new Music());
		}
		
		// When object_type is "album", object_id overrides the albumID read earlier and dateline
		// fills mCloudDate.
		String type = "object_type";
        if ("album".equals(o.optString(type))) {
		    type = "object_id";
		    mAlbumId = o.optString(type);
		    mCloudDate = o.optString("dateline");
		}
	}
	
	/**
	 * 是否有效的专辑，价格大于0时为无效.
	 */
	public boolean isValidPrice() {
	    // Returns true for a price code of 0 or below, which includes the case where the field was
	    // missing.
	    return mAlbumPriceCode <= 0.0F;
	}
}
