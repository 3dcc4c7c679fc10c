/*
 * Result object filled from a JSON response: an optional Music and an optional PCMInfo, each built
 * only when its key is present. calculateMemSize adds the sizes of whichever parts exist, treating
 * a missing part as 0.
 */
package com.ixderex.music.audiofp;

import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Music;
import com.ixderex.utils.LogUtil;

import org.json.JSONObject;

class AudioFPResult extends BaseObject {

    private static final String TAG = "AudioFPResult";

    public Music music;

    public PCMInfo pcm;

    @Override
    public long calculateMemSize() {
        long size = 0;
        size += music == null ? 0 : music.calculateMemSize();
        size += pcm == null ? 0 : pcm.calculateMemSize();
        return size;
    }

    @Override
    protected void parse(JSONObject json) {
        LogUtil.d(TAG, "parse : " + json.toString());
        if (json.has("song")) {
            music = new Music();
            music.parse(json.optJSONObject("song").toString());
        }
        // When both "song" and "songinfo" are present, this second parse replaces the Music built
        // from "song".
        if (json.has("songinfo")) {
            music = new Music();
            music.parse(json.optJSONObject("songinfo").toString());
        }
        if (json.has("pcm")) {
            JSONObject pcmJson = json.optJSONObject("pcm");
            pcm = new PCMInfo();
            pcm.parse(pcmJson);
        }
    }

    @Override
    public String toString() {
        return "AudioFPResult [music=" + music + ", pcm=" + pcm + "]";
    }

}
