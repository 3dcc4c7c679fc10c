/*
 * Describes one radio station and its tracks. The station's fields and a stationItems array of
 * music come from the response's docs object. parse checks the response header when present,
 * builds mItems through JSONHelper with a Music prototype, then reads the remaining fields from
 * the docs object, or from the top-level object when docs is not an object. calculateMemSize sums
 * string lengths, 4 per int field and each track's own size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电台实体<br>
 */
public class Channel extends BaseObject implements ImagePath
{

    public String mName;

    /**
     * The categoryID number as text; a missing id gives "0".
     */
    public String mChannelId;

    public String mArtistId;

    public String mThumb;

    // 歌曲数
    public String mMusicCount;

    /**
     * Null until parse finds stationItems or setItems assigns a list, and addItem needs one of
     * these first.
     */
    public List<Music> mItems;
    
    public String mCode;
    
    public String mType;
    
    public int mHavemore;
    
    public String mDescription;
    
    public int mFavorivateCount;
    
    public int mListenCount;
    
    public int mLikeCount;   
    
    public String mTag;
    
    public int mRank;
   
    public String mModifyDate;

    /**
     * toString
     * 
     * @see com.ixderex.music.model.BaseObject#toString()
     */
    @Override
    public String toString()
    {
        return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mName=" + mName + ", mChannelId=" + mChannelId + ", mArtistId="
                + mArtistId + ", mThumb=" + mThumb + ", mCount=" + mMusicCount + ", mCode=" + mCode + ", mType=" + mType + ", mHavemore=" + mHavemore + ", mDescription="
                + mDescription + ", mFavorivateCount=" + mFavorivateCount + ", mListenCount=" + mListenCount + ", mLikeCount=" + mLikeCount + ", mTag=" + mTag + ", mRank="
                + mRank + ", mModifyDate=" + mModifyDate + ", \r\nmItems=" + mItems + "]\r\n";
    }

    public void addItem(Music music)
    {
        mItems.add(music);
    }

    public List<Music> getItems()
    {
        return mItems;
    }

    public void setItems(List<Music> items)
    {
        this.mItems = items;
    }

    public long calculateMemSize()
    {
        long mem = 0;
        mem += (mName == null ? 0 : mName.length());
        mem += (mChannelId == null ? 0 : mChannelId.length());
        mem += (mArtistId == null ? 0 : mArtistId.length());
        mem += (mThumb == null ? 0 : mThumb.length());
        mem += (mMusicCount == null ? 0 : mMusicCount.length());
        if ( !CollectionUtil.isEmpty( mItems ) )
        {
            for ( Music music : mItems )
            {
                // Logs every entry, null ones included, before the null check.
                LogUtil.d( "caculateMemSize in Channel...music : " + music);
                if ( music != null )
                {
                    mem += music.calculateMemSize();
                }
            }
        }
        mem += (mCode == null ? 0 : mCode.length());
        mem += (mType == null ? 0 : mType.length());
        // 4 per int field, here mHavemore; the three after mDescription cover the favourite,
        // listen and like counters, and the one after mTag covers mRank.
        mem += 4;
        mem += (mDescription == null ? 0 : mDescription.length());
        mem += 4;
        mem += 4;
        mem += 4;
        mem += (mTag== null ? 0 : mTag.length());
        mem += 4;
        mem += (mModifyDate == null ? 0 : mModifyDate.length());
        return mem;
    }

    @Override
    protected void parse(JSONObject obj)
    {
        // 解析response头数据
        if(obj.has("responseHeader"))
        {
            // The header check runs only when the key exists; a failing status returns before any
            // field is set.
            if ( parserResponseHeader( obj ) )
            {
                return;
            }
        }
        
        if(obj.has("response"))
        {
            JSONObject responseObject = obj.optJSONObject("response");
            if(responseObject.has("docs"))
            {
                Object objResponse = responseObject.opt("docs");
                if( objResponse instanceof JSONObject)
                {
                    // The parameter is rebound to the docs object, so every field read below comes
                    // from it.
                    obj = (JSONObject)objResponse;
                    if( obj.has("stationItems"))
                    {
                        JSONArray docsArray = obj.optJSONArray("stationItems");
                        mItems = new JSONHelper<Music>().parseJSONArray( docsArray, new Music() );
                    }
                }
            }
        }
        // Always "0"; no artist id is read from the data.
        mArtistId = "0";
        mName = obj.optString( "name" );
        // Numeric fields read with optInt default to 0 when missing, so a response without total
        // gives mMusicCount "0".
        mChannelId = String.valueOf( obj.optInt( "categoryID" ) );
        mMusicCount = String.valueOf( obj.optInt( "total" ) );
        // Looks up the JPG-600X600-STATION entry of imagePathMap through getImagePath.
        mThumb = getImagePath( obj , "JPG-600X600-STATION");
        mCode = obj.optString("categoryCode");
        mType = obj. optString("categoryType");
        mDescription = obj. optString("description");
        mFavorivateCount = obj. optInt("favorivateCount");
        mListenCount = obj.optInt("listenCount");
        mLikeCount = obj.optInt("likeCount");
        mTag = obj.optString("tag");
        mRank = obj.optInt("rank");
        mModifyDate = obj.optString("modifyDate");
    }
    
}
