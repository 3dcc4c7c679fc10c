/*
 * Holds one tag's id, name, count and category, each read as a plain string from a single JSON
 * object.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 标签
 * 
 */

public class CategoryTag extends BaseObject
{

    /**
     * id
     */
    private String mId;
    /**
     * 标签名
     */
    private String mName;
    /**
     * 次数
     */
    private String mNumber;
    /**
     * 分类
     */
    private String mCategory;

    /**
     * Sum of the four string lengths; a null field adds nothing.
     */
    public long calculateMemSize()
    {

        long mem = 0;
        mem += (null == mId ? 0 : mId.length());
        mem += (null == mName ? 0 : mName.length());
        mem += (null == mNumber ? 0 : mNumber.length());
        mem += (null == mCategory ? 0 : mCategory.length());

        return mem;
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String Number()
    {
        return mNumber;
    }

    public String getCategory()
    {
        return mCategory;

    }

    /**
     * Runs no header check and reads every field with optString, so a missing key becomes an empty
     * string.
     */
    @Override
    protected void parse(JSONObject jsonObject)
    {

        mId = jsonObject.optString( "id" );
        mName = jsonObject.optString( "name" );
        mNumber = jsonObject.optString( "number" );
        mCategory = jsonObject.optString( "category" );
    }

}
