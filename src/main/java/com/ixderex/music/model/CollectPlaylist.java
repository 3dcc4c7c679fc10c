/*
 * Records only the outcome of a collect request: parse runs the shared header check and reads
 * nothing else, so calculateMemSize returns 0.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 收藏歌单<br>
 */
public class CollectPlaylist extends BaseObject
{
    /**
     * 计算模型占用内存
     */
    public long calculateMemSize()
    {
        return 0;
    }

    /**
     * 根据json对象创建实体
     * @param jsonObject json对象
     * @see com.ixderex.music.model.BaseObject#parse(org.json.JSONObject)
     */
    @Override
    protected void parse(JSONObject jsonObject)
    {
        // 解析response头数据
        if(parserResponseHeader(jsonObject))
        {
            return;
        }
    }

}
