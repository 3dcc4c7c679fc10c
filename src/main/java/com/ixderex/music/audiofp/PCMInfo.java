/*
 * Holds eleven text fields read by parse from one JSON object, all kept as strings whatever their
 * JSON type. calculateMemSize estimates size as the total character count of the non-null fields,
 * so it counts characters, not bytes: "abc" and "12" give 5.
 */
package com.ixderex.music.audiofp;

import com.ixderex.music.model.BaseObject;

import org.json.JSONObject;

class PCMInfo extends BaseObject {

    public String version;

    public String mode;

    public String channel_num;

    public String bit_rate;

    public String bgn_time;

    public String end_time;

    public String pcm_rate;

    public String pcm_offset1;

    public String pcm_offset2;

    public String md5_bgn;

    public String md5_end;

    @Override
    public long calculateMemSize() {
        long size = 0L;
        size += version == null ? 0 : version.length();
        size += mode == null ? 0 : mode.length();
        size += channel_num == null ? 0 : channel_num.length();
        size += bit_rate == null ? 0 : bit_rate.length();
        size += bgn_time == null ? 0 : bgn_time.length();
        size += end_time == null ? 0 : end_time.length();
        size += pcm_rate == null ? 0 : pcm_rate.length();
        size += pcm_offset1 == null ? 0 : pcm_offset1.length();
        size += pcm_offset2 == null ? 0 : pcm_offset2.length();
        size += md5_bgn == null ? 0 : md5_bgn.length();
        size += md5_end == null ? 0 : md5_end.length();
        return size;
    }

    /**
     * optString returns an empty string for a missing key, so after parse every field is non-null
     * and a missing key adds 0 to calculateMemSize. The json argument must not be null, because
     * optString is called on it directly.
     */
    @Override
    protected void parse(JSONObject json) {
        version = json.optString("version");
        mode = json.optString("mode");
        channel_num = json.optString("channel_num");
        bit_rate = json.optString("bit_rate");
        bgn_time = json.optString("bgn_time");
        end_time = json.optString("end_time");
        pcm_rate = json.optString("pcm_rate");
        pcm_offset1 = json.optString("pcm_offset1");
        pcm_offset2 = json.optString("pcm_offset2");
        md5_bgn = json.optString("md5_bgn");
        md5_end = json.optString("md5_end");
    }

    @Override
    public String toString() {
        return "PCMInfo [version=" + version + ", mode=" + mode
                + ", channel_num=" + channel_num + ", bit_rate=" + bit_rate
                + ", bgn_time=" + bgn_time + ", end_time=" + end_time
                + ", pcm_rate=" + pcm_rate + ", pcm_offset1=" + pcm_offset1
                + ", pcm_offset2=" + pcm_offset2 + ", md5_bgn=" + md5_bgn
                + ", md5_end=" + md5_end + "]";
    }

}
