/*
 * Holds one page of artists parsed from either of two JSON layouts. parse is reached through
 * BaseObject.parse(String) and reads a response/docs envelope. parseJson reads a flat object with
 * singerlist, hotlist and filter values. Both fill mItems, the list that addItem, getItems and
 * calculateMemSize work on; only parseJson fills mHotItems and the gender, area and genre strings.
 * mNum is a text copy of the item count, which getTotalCount turns back into an int, while mTotal
 * is the paginator total, so the two can differ for one page.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 艺人分页实体<br>
 * 
 */
public class ArtistList extends BaseObject
{
    /**
     * Set only by parse, to the size of a non-empty mItems (twenty artists give "20"); parseJson
     * leaves it untouched.
     */
    private String mNum;

    /**
     * total_result from the paginator; stays 0 when the docs object has no paginator.
     */
    private int mTotal;

    /**
     * Null until parse, parseJson or setItems assigns a list.
     */
    private List<Artist> mItems;

    // 性别
    private String mGender;

    private String mArea;

    private String mGenre;

    // 热门歌手列表
    private List<Artist> mHotItems;

    public void addItem( Artist music )
    {
        // Throws NullPointerException if no list has been assigned yet, so setItems or a parse
        // method must run first.
        mItems.add( music );
    }

    public List<Artist> getItems()
    {
        return mItems;
    }

    public int getTotalCount()
    {
        int count = 0;
        // A null or empty count yields 0, and so does a non-numeric value through the catch below.
        if ( TextUtil.isEmpty( mNum ) )
        {
            return count;
        }

        try
        {
            count = Integer.parseInt( mNum );
        }
        catch ( NumberFormatException e )
        {
            e.printStackTrace();
        }
        return count;
    }

    public int getTotal()
    {
        return mTotal;
    }

    public void setItems( List<Artist> items )
    {
        this.mItems = items;
    }

    public String getGender()
    {
        return mGender;
    }

    public String getArea()
    {
        return mArea;
    }

    public String getGenre()
    {
        return mGenre;
    }

    public List<Artist> getHotItems()
    {
        return mHotItems;
    }

    /**
     * toString
     * 
     * @see com.ixderex.music.model.BaseObject#toString()
     */
    @Override
    public String toString()
    {
        return "ArtistList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mNum=" + mNum + ", \r\nmItems=" + mItems + "]\r\n";
    }

    public long calculateMemSize()
    {
        long mem = 0;
        mem += (null == mNum ? 0 : mNum.length());
        // These four units stand for the int mTotal; each string field counts as its character
        // length.
        mem += 4;
        if ( !CollectionUtil.isEmpty( mItems ) )
        {
            // Null entries in either list are skipped rather than counted.
            for ( Artist item : mItems )
            {
                if ( item != null )
                {
                    mem += item.calculateMemSize();
                }
            }
        }
        
        mem += (null == mGender ? 0 : mGender.length());
        mem += (null == mArea ? 0 : mArea.length());
        mem += (null == mGenre ? 0 : mGenre.length());
        if ( !CollectionUtil.isEmpty( mHotItems ) )
        {
            for ( Artist item : mHotItems )
            {
                if ( item != null )
                {
                    mem += item.calculateMemSize();
                }
            }
        }
        return mem;
    }

    /**
     * parse 根据json对象创建艺人分页实体
     * 
     * @param obj 数据来源
     */
    @Override
    protected void parse( JSONObject obj )
    {
        // 解析response头数据
        if ( parserResponseHeader( obj ) )
        {
            return;
        }

        // Reached only when the header check did not report an error, which includes a response
        // with no responseHeader at all.
        if ( obj.has( "response" ) )
        {
            JSONObject responseObject = obj.optJSONObject( "response" );
            if ( responseObject.has( "docs" ) )
            {
                Object docsObject = responseObject.opt( "docs" );
                if(docsObject instanceof JSONArray)
                {
                    JSONArray docsArray = (JSONArray )docsObject; 
                    JSONHelper<Artist> helper = new JSONHelper<Artist>();
                    // A docs array holds the artists directly.
                    mItems = helper.parseJSONArray( docsArray, new Artist() );
                }
                else if( docsObject instanceof JSONObject)
                {
                    // A docs object wraps the list under artists or favourite_list, next to a
                    // paginator.
                    obj = (JSONObject )docsObject;
                    if( obj.has("artists") )
                    {
                        JSONArray docsArray = obj.optJSONArray("artists");
                        JSONHelper<Artist> helper = new JSONHelper<Artist>();
                        mItems = helper.parseJSONArray( docsArray, new Artist() );
                    }
                    if( obj.has("paginator"))
                    {
                        JSONObject paginatorObject = obj.optJSONObject("paginator");
                        mTotal = paginatorObject.optInt("total_result");
                    }
                    if( obj.has("favourite_list") )
                    {
                        // Checked after artists, so when both keys exist favourite_list replaces
                        // the artists list.
                        JSONArray docsArray = obj.optJSONArray("favourite_list");
                        JSONHelper<Artist> helper = new JSONHelper<Artist>();
                        mItems = helper.parseJSONArray( docsArray, new Artist() );
                    }
                }

                // When parsing yields no items, mNum keeps its previous value.
                if ( !CollectionUtil.isEmpty( mItems ) )
                {
                    mNum = String.valueOf( mItems.size() );
                }
            }
        }
    }

    /**
     * Reads the flat layout; a missing area, genre or sex becomes "0" because optInt defaults to
     * 0, and each list is rebuilt only when its key holds an array, otherwise the earlier list is
     * kept.
     */
    public void parseJson( JSONObject obj )
    {
        // 地区
        mArea = String.valueOf( obj.optInt( "area" ) );
        // 曲风
        mGenre = String.valueOf( obj.optInt( "genre" ) );
        // 性别
        mGender = String.valueOf( obj.optInt( "sex" ) );

        JSONArray hotItemArray = obj.optJSONArray( "hotlist" );
        if ( null != hotItemArray )
        {
            // A fresh list replaces any earlier hot list, so repeated calls do not accumulate
            // entries.
            mHotItems = new ArrayList<Artist>();
            int length = hotItemArray.length();
            for ( int i = 0; i < length; i++ )
            {
                JSONObject item = hotItemArray.optJSONObject( i );
                Artist musicItem = new Artist();
                musicItem.parseJson( item );

                mHotItems.add( musicItem );
            }
        }
        
        // singerlist fills the same mItems that parse fills, replacing it.
        JSONArray itemArray = obj.optJSONArray( "singerlist" );
        if ( null != itemArray )
        {
            mItems = new ArrayList<Artist>();
            int length = itemArray.length();
            for ( int i = 0; i < length; i++ )
            {
                JSONObject item = itemArray.optJSONObject( i );
                Artist musicItem = new Artist();
                musicItem.parseJson( item );

                mItems.add( musicItem );
            }
        }
    }

}
