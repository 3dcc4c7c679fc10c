/*
 * Parses a tag list from a response that uses the SNS error format, filling mItems from the
 * tage_list array through JSONHelper with a CategoryTag prototype.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 推荐标签 实体
 */

public class CategoryTagList extends BaseObject
{

    /**
     * 标签列表
     */
    private List<CategoryTag> mItems;

    /**
     * Total of each non-null tag's size; 0 before any parse.
     */
    public long calculateMemSize()
    {
        long mem = 0;
        if ( null != mItems )
        {
            for ( CategoryTag category : mItems )
            {
                if ( null != category )
                {
                    mem += category.calculateMemSize();
                }
            }
        }
        return mem;
    }

    public List<CategoryTag> getItems()
    {
        return mItems;
    }

    @Override
    protected void parse(JSONObject jsonObject)
    {
        // Any error_code in the object stops parsing here and leaves mItems as it was.
        if ( parserSNSResponseHeader( jsonObject ) )
        {
            return;
        }

        try
        {
            // A missing or non-array tage_list throws JSONException, which is printed, and mItems
            // stays unchanged.
            JSONArray items = jsonObject.getJSONArray( "tage_list" );
            mItems = new JSONHelper<CategoryTag>().parseJSONArray( items, new CategoryTag() );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
    }

}
