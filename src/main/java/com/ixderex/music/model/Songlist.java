/*
 * Builds one song list or station from JSON that may come in three shapes: a flat playlist object,
 * a server reply with response.docs, or a cloud-sync record. parse reads the flat keys first, then
 * lets the response block overwrite them, and finally the cloud-sync block overwrites the id, so
 * later sources win. Track entries are handed to JSONHelper with a Music prototype.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Songlist extends BaseObject implements ImagePath {

    public String songlistId;

    public String title;

    public String createTime;

    public String imgUrl;

    public String labels;

    public String description;

    public int count;

    public List<Music> songs = new ArrayList<Music>();

    public String author;

    public int listenum;

    public int collectnum;

    public int likeCount;
    
    public String mCloudDate;

    public String getSonglistId() {
        return songlistId;
    }

    public String getTitle() {
        return title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getCount() {
        return count;
    }

    public List<Music> getSongs() {
        return songs;
    }
    
    /**
     * Returns 0 whatever the list holds.
     */
    public long calculateMemSize() {
        
        return 0;
    }

    @Override
    public String toString() {
        return "Songlist [mErrorCode=" + mErrorCode + 
                ", mErrorDescription=" + mErrorDescription +
                ", songlistId=" + songlistId +
                ", title=" + title + 
                ", imgUrl=" + imgUrl +
                ", labels=" + labels + 
                ", description=" + description +
                ", count=" + count +
                ", createTime=" + createTime + 
                ", \r\nsongs=" + songs + "]\r\n";
    }

    @Override
    protected void parse(JSONObject json) {
        createTime = json.optString("modifyDate");
        // optInt gives 0 for a missing key, so a reply without playlistID yields the id "0".
        songlistId = json.optInt("playlistID")+"";
        title = json.optString("name");
        count = json.optInt("totalSong");
        description = json.optString("description");
        labels = json.optString("tag");

        imgUrl = getImagePath(json, "image-pattern");
        // The list starts out empty but is set to null here, so after parsing it is null unless a
        // playlistItems or stationItems array is found below.
        songs = null;

        // 更新 歌单 songlist
        if (json.has("responseHeader")) {
            // A true result from the header check ends parsing, keeping the flat fields just read
            // and the null songs.
            if (parserResponseHeader(json))
                return;
        }

        if (json.has("response")) {
            JSONObject jsonResponse = json.optJSONObject("response");
            JSONObject jsonDoc = jsonResponse.optJSONObject("docs");

            if (null != jsonDoc) {
                JSONObject jsonPlaylist = jsonDoc.optJSONObject("playlist");

                // A nested playlist object marks a playlist reply; without it docs itself is read
                // as a station, whose date key is the lowercase "modifydate".
                if (null != jsonPlaylist) {

                    createTime = jsonPlaylist.optString("modifyDate");
                    songlistId = String.valueOf(jsonPlaylist.optInt("playlistID"));
                    title = jsonPlaylist.optString("name");
                    count = jsonPlaylist.optInt("totalSong");

                } else {
                    // station
                    songlistId = String.valueOf(jsonDoc.optInt("categoryID"));
                    title = jsonDoc.optString("name");
                    imgUrl = getImagePath(jsonDoc, "JPG-600X600-STATION");
                    description = jsonDoc.optString("description");
                    labels = jsonDoc.optString("tag");
                    createTime = jsonDoc.optString("modifydate");
                    listenum = jsonDoc.optInt("listenCount");
                    collectnum = jsonDoc.optInt("favorivateCount");
                    likeCount = jsonDoc.optInt("likeCount");
                    author = jsonDoc.optString("author");
                }
                // list
                JSONArray jsonItem = jsonDoc.optJSONArray("playlistItems");
                if (null != jsonItem) {
                    songs = new JSONHelper<Music>().parseJSONArray(jsonItem, new Music());
                }

                // stationItems is read after playlistItems, so when both arrays are present the
                // station items replace the playlist items.
                jsonItem = jsonDoc.optJSONArray("stationItems");
                if (null != jsonItem) {
                    songs = new JSONHelper<Music>().parseJSONArray(jsonItem, new Music());
                }

            }
        }
        
        //以下为云同步接口数据
        if ("station".equals(json.optString("object_type"))) {
            // Only a record whose object_type is "station" reaches here; its object_id string
            // replaces any id set above and dateline goes to mCloudDate. This block also runs when
            // the reply has no response key.
            songlistId = json.optString("object_id");
            mCloudDate = json.optString("dateline");
        }
    }
}
