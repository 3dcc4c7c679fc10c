/*
 * Extracts one picture's address, author and size from the first document of a response. After the
 * shared header check, parse reads response.docs[0], takes Name as the author and uses the
 * Attribute object for the image. The address comes from findArtistPic and falls back to
 * findAlbumPic; each helper tries the largest size key first.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头像实体<br>
 *
 */
public class Avatar extends BaseObject
{
    /**
     * 地址
     */
    public String mUrl;
    
    /**
     * 作者
     */
    public String mAuthor;
    /**
     * 图片高度
     */
    public String mHeight;
    /**
     * 图片宽度
     */
    public String mWidth;
    
    /**
     * toString
     * @see com.ixderex.music.model.BaseObject#toString()
     */
    @Override
    public String toString()
    {
        return "Avatar [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mUrl=" + mUrl + ", mAuthor="
                + mAuthor + ", mHeight=" + mHeight + ", mWidth=" + mWidth
                + "]";
    }

    /**
     * 计算对象占用内存
     */
    public long calculateMemSize()
    {
        // Sum of the four string lengths; a null field adds nothing.
        long mem = 0;
        mem += (mUrl == null ? 0 : mUrl.length());
        mem += (mAuthor == null ? 0 : mAuthor.length());
        mem += (mHeight == null ? 0 : mHeight.length());
        mem += (mWidth == null ? 0 : mWidth.length());
        return mem;
    }

    /**
     * parse 根据json对象创建地址头像实体
     * 
     * @param obj 数据来源
     */
    @Override
    protected void parse(JSONObject obj)
    {
        // 解析response头数据
        if(parserResponseHeader(obj))
        {
            return;
        }
        try
        {
            // getJSONObject throws JSONException when response is missing, and the catch below
            // prints it; a missing or non-array docs ends parsing with the fields unset.
            JSONArray jsonArray = obj.getJSONObject("response").optJSONArray("docs");
            if(null == jsonArray)
            {
                return;
            }
            // Only the first document is used.
            JSONObject jsonObject = jsonArray.optJSONObject(0);
            if(null == jsonObject)
            {
                return;
            }
            
            // 作者
            mAuthor = jsonObject.optString("Name");
            
            // 图片属性
            JSONObject attr = jsonObject.optJSONObject("Attribute");
            // Without Attribute the author is kept, but URL, width and height stay unset.
            if( null == attr)
            {
                return;
            }
            
            mUrl = findArtistPic(attr);
            // Album keys are tried only when the artist lookup yields an empty address.
            if(TextUtil.isEmpty(mUrl) )
            {
                mUrl = findAlbumPic(attr);
            }
            
            
            // 图片宽度
            mWidth = attr.optString("sizew");
            
            // 图片高度
            mHeight = attr.optString("sizeh");
            
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tries the 600, 320 and 240 pixel artist keys in that order and keeps the first non-empty
     * path. A record with only the 320 key yields that path, which ImageUtil.createImageUrl turns
     * into the returned address.
     */
    private String findArtistPic(JSONObject attr)
    {
        String path = attr.optString( "JPG-600X600-ARTIST" );
        if( TextUtil.isEmpty( path ) )
        {
            path = attr.optString( "JPG-320X320-ARTIST" );
        }
        
        if( TextUtil.isEmpty( path ) )
        {
            path = attr.optString( "JPG-240X240-ARTIST" );
        }
        
        return ImageUtil.createImageUrl( path );
    }
    
    /**
     * Same order and handling as findArtistPic, but over the album keys.
     */
    private String findAlbumPic(JSONObject attr)
    {
        String path = attr.optString( "JPG-600X600-ALBUM" );
        if( TextUtil.isEmpty( path ) )
        {
            path = attr.optString( "JPG-320X320-ALBUM" );
        }
        
        if( TextUtil.isEmpty( path ) )
        {
            path = attr.optString( "JPG-240X240-ALBUM" );
        }
        
        return ImageUtil.createImageUrl( path );
    }

}
