/*
 * Parses a paged list of behavior records, keeping only each record's object_id and the paginator
 * total.
 */
package com.ixderex.music.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行为数据列表实体<br>
 */
public class Behavior extends BaseObject
{

    /**
     * -1 means no paginator was present in the parsed data.
     */
    private int totalResult = -1;

    private List<String> items;

    public int getTotalResult()
    {
        return totalResult;
    }

    public List<String> getItems()
    {
        return items;
    }

    /**
     * Counts 4 each for totalResult and the list reference, plus the length of each non-null id.
     */
    public long calculateMemSize()
    {
        long mem = 0;
        // totalResult
        mem += 4;
        // items
        mem += 4;
        if ( null != items )
        {
            for ( String object : items )
            {
                mem += (null == object ? 0 : object.length());
            }
        }
        return mem;
    }
    
    /**
     * 成员变量信息
     * @return 成员变量信息
     * @see BaseObject#toString()
     */
    @Override
    public String toString()
    {
        return "Behavior totalResult=" + totalResult;
    }

    /**
     * 根据json对象创建实体
     * 
     * @param jsonObject json对象
     */
    @Override
    protected void parse(JSONObject jsonObject) 
    {
        if(parserResponseHeader(jsonObject))
        {
            return;
        }
        
        if(jsonObject.has("response"))
        {
            JSONObject responseObject = jsonObject.optJSONObject("response");
            if(responseObject.has("docs"))
            {
                // When response.docs exists, the lookups below run on it; otherwise they run on
                // the top-level object.
                jsonObject = responseObject.optJSONObject("docs");
            }
        }

        JSONObject paginatorObject = jsonObject.optJSONObject("paginator");
        if(null != paginatorObject)
        {
            // total_result is read as text and parsed, so "37" sets 37.
            this.totalResult = Integer.parseInt(paginatorObject.optString("total_result"));
        }
        
        JSONArray arrayObject = jsonObject.optJSONArray("behavior_list");
        if(null != arrayObject)
        {
            this.items = new ArrayList<String>();
            int length = arrayObject.length();
            JSONObject obj = null;
            for(int i = 0;i < length;i++)
            {
                obj = arrayObject.optJSONObject(i);
                // Only object_id is kept; a record without that key adds an empty string.
                this.items.add(obj.optString("object_id"));
            }
        }
    }
}
