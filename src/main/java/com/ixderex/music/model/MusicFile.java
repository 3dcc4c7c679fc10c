/*
 * MusicFile describes one playable file: its link, size, extension and related flags. parse reads
 * them from a response.docs object, and setMusic copies the song id and title from a Music.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicFile extends BaseObject {

    public String mTitle;
    public String mId;
    public String mFileBitrate;
    public String mFileLink;
    public String mFileExt;
    public String mIsUditionUrl;
    public String mFileSize;
    public String mFileDuration;

    public String mPreload;

    public String mShowLink;

    @Override
    public String toString() {
        return "MusicFile [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mTitle=" + mTitle + ", mId=" + mId
                + ", mFileBitrate=" + mFileBitrate + ", mFileLink="
                + mFileLink + ", mFileExt=" + mFileExt + ", mIsUditionUrl="
                + mIsUditionUrl + ", mFileSize=" + mFileSize
                + ", mFileDuration=" + mFileDuration + ", mPreload=" + mPreload
                + ", mShowLink=" + mShowLink + "]\r\n";
    }

    public MusicFile() {
    }

    /**
     * A null music is ignored. Only id and title are copied, so the Music should already be
     * parsed.
     */
    public void setMusic(Music music) {
        if (null == music) {
            return;
        }
        mId = music.mId;
        mTitle = music.mTitle;
    }

    /**
     * Sums string lengths only; no fixed int allowance is added here.
     */
    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem += (mId == null ? 0 : mId.length());
        mem += (mTitle == null ? 0 : mTitle.length());
        mem += (mFileBitrate == null ? 0 : mFileBitrate.length());
        mem += (mFileLink == null ? 0 : mFileLink.length());
        mem += (mFileExt == null ? 0 : mFileExt.length());
        mem += (mIsUditionUrl == null ? 0 : mIsUditionUrl.length());
        mem += (mFileSize == null ? 0 : mFileSize.length());
        mem += (mFileDuration == null ? 0 : mFileDuration.length());
        mem += (mPreload == null ? 0 : mPreload.length());
        mem += (mShowLink == null ? 0 : mShowLink.length());
        return mem;
    }

    @Override
    protected void parse(JSONObject json) {
        // Unlike Music.parse, the header check runs without first testing that "responseHeader"
        // exists.
        if (parserResponseHeader(json)) {
            return;
        }

        JSONObject dataJSON;
        try {
            // docs must be an object here. A missing response or docs, or a docs array, throws
            // JSONException, which is caught below and leaves every field unset.
            dataJSON = json.getJSONObject("response")
                    .getJSONObject("docs");

            mFileLink = dataJSON.optString("url");
            mPreload = dataJSON.optString("preload");
            // optLong yields 0 when "fileSize" is absent, giving "0".
            mFileSize = String.valueOf(dataJSON.optLong("fileSize"));
            mFileExt = dataJSON.optString("fileExtension");
            mIsUditionUrl = dataJSON.optString("is_udition_url");
            mShowLink = dataJSON.optString("show_link");
            // Overwrites the preload value read a few lines above, so mPreload always ends up
            // "256.0" after a successful parse.
            mPreload = "256.0";
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
