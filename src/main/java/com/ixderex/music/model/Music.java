/*
 * Music holds one song's metadata, filled by parse from a JSON object. parse first unwraps an
 * optional playlistItem wrapper and a response.docs object or array. It then reads artists, the
 * dataInfo block and the album block, then ids. Last, it derives the lyric link and any missing
 * image URLs. The exclusivity code chosen during parse drives the permission checks isShare,
 * isStreaming, isDownload and isPayDownload. Most of these checks also consult the current user's
 * VIP flag through SDKEngine.
 */
package com.ixderex.music.model;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.onlinedata.ApiUrls;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Music extends BaseObject {

    public String mId;
    public String mLrcLink;
    public String mPicBig;
    public String mPicSmall;
    public String mUid;
    public String mTitle;
    public String mArtist;
    public String mArtistId;
    public String mAlbumId;
    public String mAlbumNo;
    public String mAlbumTitle;
    public String mLanguage;
    public String mCountry;
    public String mCompose;
    public String mPublishTime;
    public String mFileDuration;
    public String mCopyType;
    public String mLyricist;
    public String mArea;
    public String mVersion;
    public String mDescription;
    public String mAutoId;
    public String mUpdateDate;
    public String mIsNew;
    public String mRank;
    public String mResouceType;
    public String mRelateStatus;
    /**
     * Null unless the info block carries a "bitrates" array; each element is stored as text.
     */
    public ArrayList<String> bitrates;
    public MusicFile mMusicFile;
    public int mSide;
    public String mGenre;
    /**
     * Starts at -1, which matches none of the constants below, so every permission check except
     * VIP shortcuts answers false until parse sets it.
     */
    public int mExclusivity = -1;
    public String bitrate;
    public int mTrackNumber;
    /**
     * Defaults to 404, the value isApproved accepts, and parse overwrites it only when "statusid"
     * is present.
     */
    public int mStatusid = 404;
    public String mCloudDate;
    public String mRating;
    public String mPicHuge;
    public String mPicPremium;
    public Map<String, String> mChannels;
    public String mPriceCode;
    /**
     * Read with optBoolean, so an absent key gives false.
     */
    public boolean hasPermission;

    /**
     * 正常下载，收费歌曲
     */
    public static final int NORMAL = 0x01;
    /**
     * 免费歌曲
     */
    public static final int FREE = 0x0a;
    /**
     * 不可下载本地
     */
    public static final int STREAMING = 0x03E8; // 1000
    /**
     * 可以购买下载
     */
    public static final int PURCHASE = 0x0064;  // 100
    /**
     * 阿卡币
     */
    public static final int ALAKA = 0x457;  // 1111
    /**
     * 可以下载到下载列表
     */
    public static final int CACHE = 0x0b; // 11

    /**
     * Labels mId as mSongId and mLyricist as mSongWriting in the output.
     */
    @Override
    public String toString() {
        return "Music [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mSongId=" + mId + ", mLrcLink="
                + mLrcLink + ", mPicBig=" + mPicBig + ", mPicSmall="
                + mPicSmall + ", mUid=" + mUid + ", mTitle=" + mTitle
                + ", mArtist=" + mArtist + ", mArtistId=" + mArtistId
                + ", mAlbumId=" + mAlbumId + ", mAlbumNo=" + mAlbumNo
                + ", mAlbumTitle=" + mAlbumTitle + ", mLanguage=" + mLanguage
                + ", mCountry=" + mCountry + ", mCompose=" + mCompose
                + ", mPublishTime=" + mPublishTime + ", mFileDuration="
                + mFileDuration + ", mCopyType=" + mCopyType
                + ", mSongWriting=" + mLyricist + ", mArea=" + mArea
                + ", mVersion=" + mVersion + ", mDescription=" + mDescription
                + ", mAutoId=" + mAutoId + ", mUpdateDate=" + mUpdateDate
                + ", mIsNew=" + mIsNew + ", mRank=" + mRank + ", mResouceType="
                + mResouceType + ", mRelateStatus=" + mRelateStatus
                + ", bitrates=" + bitrates + ", mMusicFile=" + mMusicFile
                + ", mSide=" + mSide + ", mGenre=" + mGenre + ", mExclusivity="
                + mExclusivity + ", bitrate=" + bitrate + ", mTrackNumber="
                + mTrackNumber + ", mStatusid=" + mStatusid + ", mPriceCode="
                + mPriceCode + "]\r\n";
    }

    public Music() {
    }

    /**
     * Counts characters rather than bytes; for example, a title "Hello" adds 5. The nested
     * MusicFile adds its own total.
     */
    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem += (mId == null ? 0 : mId.length());
        mem += (mLrcLink == null ? 0 : mLrcLink.length());
        mem += (mPicBig == null ? 0 : mPicBig.length());
        mem += (mPicSmall == null ? 0 : mPicSmall.length());
        mem += (mUid == null ? 0 : mUid.length());
        mem += (mTitle == null ? 0 : mTitle.length());
        mem += (mArtist == null ? 0 : mArtist.length());
        mem += (mArtistId == null ? 0 : mArtistId.length());
        mem += (mAlbumId == null ? 0 : mAlbumId.length());
        mem += (mAlbumNo == null ? 0 : mAlbumNo.length());
        mem += (mAlbumTitle == null ? 0 : mAlbumTitle.length());
        mem += (mLanguage == null ? 0 : mLanguage.length());
        mem += (mCountry == null ? 0 : mCountry.length());
        mem += (mCompose == null ? 0 : mCompose.length());
        mem += (mPublishTime == null ? 0 : mPublishTime.length());
        mem += (mFileDuration == null ? 0 : mFileDuration.length());
        mem += (mCopyType == null ? 0 : mCopyType.length());
        mem += (mLyricist == null ? 0 : mLyricist.length());
        mem += (mArea == null ? 0 : mArea.length());
        mem += (mVersion == null ? 0 : mVersion.length());
        mem += (mDescription == null ? 0 : mDescription.length());
        mem += (mAutoId == null ? 0 : mAutoId.length());
        mem += (mUpdateDate == null ? 0 : mUpdateDate.length());
        mem += (mIsNew == null ? 0 : mIsNew.length());
        mem += (mRank == null ? 0 : mRank.length());
        mem += (mResouceType == null ? 0 : mResouceType.length());
        mem += (mRelateStatus == null ? 0 : mRelateStatus.length());
        mem += (mMusicFile == null ? 0 : mMusicFile.calculateMemSize());
        mem += (mGenre == null ? 0 : mGenre.length());
        mem += (mPriceCode == null ? 0 : mPriceCode.length());
        // Each of these three adds a fixed 4 in place of an int field.
        mem += 4;
        mem += 4;
        mem += 4;
        mem += (mCloudDate == null ? 0 : mCloudDate.length());
        return mem;
    }

    @Override
    protected void parse(JSONObject json) {
        // When a response header is present and parserResponseHeader returns true, parsing stops
        // here and every field keeps its prior value.
        if (json.has("responseHeader")) {
            if (parserResponseHeader(json)) {
                return;
            }
        }

        JSONObject dataJSON;
        try {
            // Song data may sit under a "playlistItem" wrapper; otherwise the root object itself
            // is the song.
            if (json.has("playlistItem")) {
                dataJSON = json.getJSONObject("playlistItem");
            } else {
                dataJSON = json;
            }

            // A docs object is used directly and a docs array contributes only its first element.
            // An empty array leaves dataJSON at the outer level.
            if (dataJSON.has("response")) {
                final JSONObject responseJson = dataJSON.getJSONObject("response");
                if (responseJson.has("docs")) {

                    final Object objDocs = responseJson.get("docs");
                    if (objDocs instanceof JSONObject) {
                        dataJSON = (JSONObject) objDocs;
                    } else if (objDocs instanceof JSONArray) {
                        final JSONArray arrayDoc = (JSONArray) objDocs;
                        if (arrayDoc.length() > 0) {
                            dataJSON = arrayDoc.getJSONObject(0);
                        }
                    }
                }
            }

            // Names and ids are joined with commas and the trailing comma is cut. For example,
            // artists {name A, artistID 1} and {name B, artistID 2} give "A,B" and "1,2". Entries
            // that are not objects are skipped.
            if (dataJSON.has("artists")) {
                final JSONArray artistArray = dataJSON.getJSONArray("artists");

                final StringBuilder sBuilder = new StringBuilder();
                final StringBuilder artistIdsBuilder = new StringBuilder();

                int m = artistArray.length();
                JSONObject linked;
                for (int i = 0; i < m; i++) {
                    linked = artistArray.optJSONObject(i);
                    if (null != linked) {
                        sBuilder.append(linked.optString("name")).append(",");
                        artistIdsBuilder.append(linked.optString("artistID")).append(",");
                    }
                }

                if (sBuilder.length() > 0) {
                    mArtist = sBuilder.deleteCharAt(sBuilder.length() - 1).toString();
                }
                if (artistIdsBuilder.length() > 0) {
                    mArtistId = artistIdsBuilder.deleteCharAt(artistIdsBuilder.length() - 1).toString();
                }
            }

            if (dataJSON != null) {
                JSONObject infoJson = null;
                // "dataInfo" wins over "datainfo" when both keys exist.
                if (dataJSON.has("dataInfo")) {
                    infoJson = dataJSON.getJSONObject("dataInfo");
                } else if (dataJSON.has("datainfo")) {
                    infoJson = dataJSON.getJSONObject("datainfo");
                }

                if (null != infoJson) {
                    mArea = infoJson.optString("label");
                    mDescription = infoJson.optString("description");
                    mFileDuration = infoJson.optString("duration");
                    mTitle = infoJson.optString("name");
                    // optInt yields 0 when the key is absent, and 0 matches no exclusivity
                    // constant.
                    mExclusivity = infoJson.optInt("exclusivity");
                    mGenre = infoJson.optString("genre");
                    mVersion = infoJson.optString("version");
                    mSide = infoJson.optInt("side");
                    mTrackNumber = infoJson.optInt("tracknumber");
                    // Guarded so that a missing key keeps the default 404 instead of becoming 0.
                    if (infoJson.has("statusid")) {
                        mStatusid = infoJson.optInt("statusid");
                    }
                    mPriceCode = infoJson.optString("priceCode");

                    JSONArray lowArray = infoJson.optJSONArray("bitrates");
                    if (null != lowArray) {
                        // The new list is assigned to the field and the local at once, so the loop
                        // fills the field.
                        final ArrayList<String> lowList = bitrates = new ArrayList<String>();
                        int m = lowArray.length();
                        for (int i = 0; i < m; i++) {
                            lowList.add(lowArray.optString(i));
                        }
                    }
                }

                // Parse album
                if (dataJSON.has("album")) {
                    final JSONObject albumJSON = dataJSON.getJSONObject("album");
                    mAlbumId = albumJSON.optString("albumID");
                    // Album number and update date simply copy the album id and release date.
                    mAlbumNo = mAlbumId;
                    mAlbumTitle = albumJSON.optString("name");
                    mLanguage = albumJSON.optString("languagetype");
                    mPublishTime = albumJSON.optString("releasedate");
                    mUpdateDate = mPublishTime;
                    mPicSmall = getImagePath(albumJSON, "JPG-240X240-ALBUM");
                    mPicBig = getImagePath(albumJSON, "JPG-320X320-ALBUM");
                    mPicHuge = getImagePath(albumJSON, "JPG-600X600-ALBUM");
                    mPicPremium = getImagePath(albumJSON, "JPG-1000X1000-ALBUM");
                }
            }

            // optInt gives 0 when "itemID" is absent, so mId becomes "0", not empty. That still
            // passes isValid.
            mId = String.valueOf(dataJSON.optInt("itemID"));
            hasPermission = dataJSON.optBoolean("hasPermission");

            // For cloud entries typed "music", the string object_id replaces the numeric id, and
            // the dateline becomes mCloudDate.
            if ("music".equals(dataJSON.optString("object_type"))) {
                mId = dataJSON.optString("object_id");
                mCloudDate = dataJSON.optString("dateline");
            }

            mResouceType = "0";

            // These uppercase-key arrays override the album and artist ids set earlier, using only
            // their first element.
            JSONArray albIdsArray = dataJSON.optJSONArray("AlbumID");
            if (null != albIdsArray && albIdsArray.length() > 0) {
                mAlbumId = albIdsArray.getString(0);
            }
            JSONArray artIdsArray = dataJSON.optJSONArray("ArtistID");
            if (null != artIdsArray && artIdsArray.length() > 0) {
                mArtistId = artIdsArray.getString(0);
            }
            // Built from whatever mId holds at this point; for example, mId "123" is appended to
            // the lyric base URL.
            mLrcLink = new StringBuilder(ApiUrls.getInstance().lyricUrl).append(mId).toString();

            // Fallback URLs fill only image fields left empty, so paths found in the album block
            // take precedence.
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

    public boolean isCache() {
        return mExclusivity == CACHE;
    }

    /**
     * False only while mId is null or empty, for example after parse stopped at the response
     * header.
     */
    public boolean isValid() {
        return !TextUtil.isEmpty(mId);
    }

    public static boolean isValidId(long id) {
        return id > 0;
    }

    /**
     * True for CACHE, NORMAL, FREE and STREAMING. It is false for PURCHASE, ALAKA, the default -1
     * and an unset 0.
     */
    public boolean isShare() {
        switch (mExclusivity) {
            case CACHE:
            case NORMAL:
            case FREE:
            case STREAMING:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param info 高品位歌曲无权限执行流播
     */
    public boolean isStreaming(String info) {
        // VIP users may stream any quality regardless of exclusivity.
        if (SDKEngine.getInstance().getUser().isVip()){
            return true;
        }
        // Non-VIP users follow these rules. NORMAL and CACHE allow only "MP3-128K-FTD". STREAMING
        // and FREE allow anything except "FLAC-1000K-FTD". For example, a null info gives false
        // for NORMAL but true for FREE.
        switch (mExclusivity) {
            case NORMAL:
                return "MP3-128K-FTD".equals(info) ? true : false;
            case STREAMING:
                return "FLAC-1000K-FTD".equals(info) ? false : true;
            case CACHE:
                return "MP3-128K-FTD".equals(info) ? true : false;
            case FREE:
                return "FLAC-1000K-FTD".equals(info) ? false : true;
            default:
                return false;
        }

    }

    /**
     * 1000 不可下载；10 非VIP不可下载 FLAC-1000K-FTD；其余仅VIP可下载
     */
    public boolean isDownload(String s) {
        switch (mExclusivity) {
            // Checked before any VIP test, so even VIP users cannot download STREAMING songs.
            case STREAMING:
                return false;
            case FREE:
                if (SDKEngine.getInstance().getUser().isVip()){
                    return true;
                }
                return "FLAC-1000K-FTD".equals(s) ? false : true;
            default:
                if (SDKEngine.getInstance().getUser().isVip()){
                    return true;
                }
                return false;
        }
    }

    /**
     * True only for the ALAKA code 1111.
     */
    public boolean isPayDownload() {
        return ALAKA == mExclusivity;
    }

    /**
     * True only when the status id equals 404, which is also its value when parse never saw
     * "statusid".
     */
    public boolean isApproved() {
        return mStatusid == 404;
    }
}
