/*
 * Reads the reply to a favourite-song request. It sets an error code from code, or from the
 * presence of response or object_list, and an error text from error. It also reads the playlist id
 * and whether the first listed song is collected. calculateMemSize always reports 0.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualObject extends BaseObject {
	public String songListId;
	public int isFavSong;
	public String  id;

    public long calculateMemSize() {
        return 0;
    }
    @Override
    protected void parse(final JSONObject response) {
        if (null == response) {
            return;
        }
        // A code of 1 maps to OK, and any other value to ERROR_FAV_FAILED. When code is absent,
        // the error code is left as it was.
        if (response.has("code")) {
            final int code = response.optInt("code");
            if (code == 1) {
                setErrorCode(BaseObject.OK);
            } else {
                setErrorCode(BaseObject.ERROR_FAV_FAILED);
            }
        }
        if (response.has("error")) {
                setErrorDescription(response.optString("error"));
        }
        // This runs after code and error are read, so those values stay set even when a true
        // header result ends parsing here.
        if ((response.has("responseHeader") && parserResponseHeader(response))) {
            return;
        }

        // without a "response" object, the favourite list is read from the top level
        JSONObject docsObj = response;
        if (response.has("response")) {
            // Having a response object alone counts as success. The code set above is overwritten
            // to OK.
            setErrorCode(BaseObject.OK);
            final JSONObject resObj = response.optJSONObject("response");
            // When docs is missing or not an object, docsObj becomes null, and the object_list
            // step below is skipped.
            docsObj = resObj.optJSONObject("docs");
            if (null != docsObj) {
                songListId = String.valueOf(docsObj.optInt("playlistID"));
            }
        }
        if(null != docsObj) {
            final JSONArray fovObjArray = docsObj.optJSONArray("object_list");
            if (null != fovObjArray) {
                // Finding object_list also forces OK, even when code reported a failure.
                setErrorCode(BaseObject.OK);
                // Only the first entry is read. A missing entry or a "collected" value that is not
                // integer text reads as 0.
                final JSONObject fovObj = fovObjArray.optJSONObject(0);
                isFavSong = null == fovObj ? 0 : fovObj.optInt("collected");
            }
        }
    }

}
