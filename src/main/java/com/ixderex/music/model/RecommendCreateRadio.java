/*
 * Holds the playlist id returned when a radio is created, read after parserResponseHeader is
 * checked. The id comes from response.docs when present and from the object passed in otherwise;
 * calculateMemSize counts the single int as four.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 创建电台协议创建电台
 *
 */
public class RecommendCreateRadio extends BaseObject {
    public int playlistId;

    public long calculateMemSize() {
        return 4;
    }

    @Override
    public String toString() {
        return "ErrorCode" + mErrorCode + ", ErrorDescription" + mErrorDescription + ", PlaylistId=" + playlistId;
    }

    @Override
    protected void parse(JSONObject jobj) {
        if (parserResponseHeader(jobj)) {
            return;
        }
        if (jobj.has("response")) {
            JSONObject jsonObjectResponse = jobj.optJSONObject("response");
            if (jsonObjectResponse.has("docs")) {
                jobj = jsonObjectResponse.optJSONObject("docs");
            }
        }
        // A missing playListID gives 0.
        playlistId = jobj.optInt("playListID");
    }
}
