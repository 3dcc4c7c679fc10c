/*
 * Holds one artist and fills it from either of two JSON layouts. parse handles responses with a
 * header and docs, mapping the region and gender through RegionAndSexUtil and picking sized images
 * with getImagePath. parseJson handles objects keyed by singer names, taking fields directly and
 * building every image URL from the artist id with ImageUtil. calculateMemSize sums the string
 * lengths of the fields.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.RegionAndSexUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Artist extends BaseObject implements ImagePath {

	public String mUid;

	public String mName;

	public String mPinYinName;      //拼音名字
	
	public String mOtherName;       //别称
	
	public String mArtistId;
	
	public String mArea;
	
	public String mCountry;
	
	public String mAvatarBig;
	
	public String mAvatarMiddle;
	
	public String mAvatarSmall;
	
	public String mAvatarMini;
	
	public String mCompany;
	
	/**
	 * The counts are kept as the raw strings read by optString, not parsed into numbers.
	 */
	public String mAlbumCount;

	public String mMusicCount;

	public String mBirthday;

	public String mConstellation;

	public String mIntro;

	public String mHeight;

	public String mWeight;

	public String mBloodType;
	
	public String mPic1000;
	
	public String mGender;
	
	@Override
	public String toString() {
		return "Artist [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mUid=" + mUid + ", mName=" + mName
				+ ", mArea=" + mArea + ", mCountry=" + mCountry
				+ ", mAvatarBig=" + mAvatarBig + ", mAvatarMiddle="
				+ mAvatarMiddle + ", mAvatarSmall=" + mAvatarSmall
				+ ", mAvatarMini=" + mAvatarMini + ", mCompany=" + mCompany
				+ ", mAlbumCount=" + mAlbumCount + ", mMusicCount="
				+ mMusicCount + ", mBirth=" + mBirthday
				+ ", mConstellation=" + mConstellation + ", mIntro=" + mIntro
				+ ", mHeight=" + mHeight + ", mWeight=" + mWeight
				+ ", mBloodType=" + mBloodType + ", mArtistId=" + mArtistId
				+ ", mPic1000=" + mPic1000 + ", mGender=" + mGender
				+ ", mPinYinName=" + mPinYinName + "]\r\n";
	}

    /**
     * Every field is a String, so the estimate is a pure sum of character lengths with no fixed
     * widths.
     */
    public long calculateMemSize() {
        long result = 0;
        result += mUid == null ? 0 : mUid.length();
        result += mName == null ? 0 : mName.length();
        result += mArea == null ? 0 : mArea.length();
        result += mCountry == null ? 0 : mCountry.length();
        result += mArtistId == null ? 0 : mArtistId.length();
        result += mAvatarBig == null ? 0 : mAvatarBig.length();
        result += mAvatarMiddle == null ? 0 : mAvatarMiddle.length();
        result += mAvatarSmall == null ? 0 : mAvatarSmall.length();
        result += mAvatarMini == null ? 0 : mAvatarMini.length();
        result += mCompany == null ? 0 : mCompany.length();
        result += mAlbumCount == null ? 0 : mAlbumCount.length();
        result += mMusicCount == null ? 0 : mMusicCount.length();
        result += mBirthday == null ? 0 : mBirthday.length();
        result += mCompany == null ? 0 : mCompany.length();
        result += mConstellation == null ? 0 : mConstellation.length();
        result += mIntro == null ? 0 : mIntro.length();
        result += mHeight == null ? 0 : mHeight.length();
        result += mWeight == null ? 0 : mWeight.length();
        result += mBloodType == null ? 0 : mBloodType.length();
        result += mGender == null ? 0 : mGender.length();
        result += mPinYinName == null ? 0 : mPinYinName.length();
        result += mOtherName == null ? 0 : mOtherName.length();//加入别名
        return result;
    }

    @Override
    protected void parse(JSONObject o) {
        // When parserResponseHeader reports true, parse returns and every field keeps its previous
        // value.
        if(o.has("responseHeader")){
            boolean info = parserResponseHeader(o);
            if(info){
                return;
            }
        }
        if(o.has("response")){
            JSONObject data = o.optJSONObject("response");
            if(data.has("docs")){
                Object object = data.opt("docs");
                if((object instanceof JSONArray)){
                    JSONArray docs = (JSONArray)object;
                    // Only the first doc is used; an empty docs array leaves o as the outer
                    // object.
                    if(docs.length()>0){
                        o = docs.optJSONObject(0);
                    }
                }
            }
        }
        
        String dot = "artistID";
        mArtistId = o.optString(dot);
        
        dot = "region";
        // One region value feeds both mArea and mCountry.
        String region = o.optString(dot);
        mArea = RegionAndSexUtil.getRegionType(region);
        mCountry = RegionAndSexUtil.getCountry(region);
        
        dot = "name";
		mName = o.optString(dot);
        
        dot = "description";
        mIntro = o.optString(dot);
        
        dot = "birthday";
        mBirthday = o.optString(dot);
        
        dot = "itemcount";
        mMusicCount = o.optString(dot);
        
        dot = "albumcount";
        mAlbumCount = o.optString(dot);
        
        dot = "pinyinname";
        mPinYinName = o.optString(dot);
        
        // The mini and small avatars are read with the same 240x240 key.
        mAvatarSmall = getImagePath(o,"JPG-240X240-ARTIST");
        mAvatarMini = getImagePath(o,"JPG-240X240-ARTIST");
        mAvatarMiddle = getImagePath(o,"JPG-320X320-ARTIST");
        mAvatarBig = getImagePath(o,"JPG-600X600-ARTIST");
        mPic1000 = getImagePath(o,"JPG-1000X1000-ARTIST");
                
        dot = "gender";
        mGender = RegionAndSexUtil.getGender(o.optString(dot));
        
        dot = "object_type";
        // When object_type is "artist", object_id overrides the artistID read earlier.
        if ("artist".equals(o.optString(dot))) {
            dot = "object_id";
            mArtistId = o.optString(dot);
        }
    }

    /**
     * Sets mUid and mOtherName, which parse does not set, and leaves fields such as mIntro,
     * mBirthday and mGender untouched.
     */
    public void parseJson(JSONObject jsonSinger) {
        /*"area_id": 地区
        "country": 国家
        "pinyin_name": 拼音名
        "other_name": 别名
        "singer_id": 歌手ID
        "singer_mid": 歌手MID
        "singer_name": 歌手名字*/
        
        mArea = jsonSinger.optString("area_id");
        mCountry = jsonSinger.optString("country");
        mPinYinName = jsonSinger.optString("pinyin_name");
        mOtherName = jsonSinger.optString("other_name");
        mArtistId = jsonSinger.optString("singer_id");
        mUid = jsonSinger.optString("singer_mid");
        mName = jsonSinger.optString("singer_name");
        // These URLs are built from the mArtistId assigned just above, so that assignment must
        // come first; a missing singer_id passes an empty id.
        mAvatarMini = ImageUtil.createUrl(mArtistId, "artist", "-JPG-240X240-");
        mAvatarSmall = ImageUtil.createUrl(mArtistId, "artist", "-JPG-240X240-");
        mAvatarMiddle = ImageUtil.createUrl(mArtistId, "artist", "-JPG-320X320-");
        mAvatarBig = ImageUtil.createUrl(mArtistId, "artist", "-JPG-600X600-");
        mPic1000 = ImageUtil.createUrl(mArtistId, "artist", "-JPG-1000X1000-");
    }
}
