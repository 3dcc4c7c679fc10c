/*
 * Carries only the header result of an event report; parse checks the header and keeps no other
 * data, and calculateMemSize reports zero.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 事件跟踪上报
 *
 */
public class RecommendReportEvent extends BaseObject {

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
