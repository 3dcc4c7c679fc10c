/*
 * Carries only the header result of a registration call; parse checks the header and stores
 * nothing else, and the size estimate is zero.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 注册相关返回实体
 *
 */
public class RecommendRegister extends BaseObject {
    public long calculateMemSize() {
        return 0;
    }

    @Override
    protected void parse(JSONObject jobj) {
        if (parserResponseHeader(jobj)) {
            return;
        }
    }
}
