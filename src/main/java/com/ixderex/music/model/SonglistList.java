/*
 * Parses a page of song lists from a server reply, taking the lists either from a docs array or
 * from a favourite_list array, and the count from the list size or a paginator total. Each list
 * entry is parsed by JSONHelper using a Songlist prototype.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌单列表
 */
public class SonglistList extends BaseObject{
    
    public int count;

    public List<Songlist> songlists = new ArrayList<Songlist>();
    
    public int getCount() {
        return count;
    }

    public List<Songlist> getSonglists() {
        return songlists;
    }
    
    public long calculateMemSize() {
        return 0;
    }

    @Override
    public String toString() {
        return "SonglistList [mErrorCode=" + mErrorCode +
                ", mErrorDescription=" + mErrorDescription + 
                ", count=" + count +
                ", \r\nsonglists=" + songlists + "]\r\n";
    }
    
    @Override
    protected void parse(JSONObject json) {

        if (json.has("responseHeader")) {
            if (parserResponseHeader(json))
                return;
        }

        if (json.has("response")) {
            JSONObject jsonResponse = json.optJSONObject("response");
            Object jsonDocs = jsonResponse.opt("docs");

            // A docs object becomes the object the later paginator and favourite_list checks read;
            // a docs array is parsed directly and counted, e.g. three entries give count 3.
            if (jsonDocs instanceof JSONObject) {
                json = (JSONObject) jsonDocs;
            } else if (jsonDocs instanceof JSONArray) {
                songlists = new JSONHelper<Songlist>().parseJSONArray((JSONArray) jsonDocs, new Songlist());
                count = songlists == null? 0 : songlists.size();
            }
        }

        // A paginator total_result overrides the count taken from the list size.
        if (json.has("paginator")) {
            JSONObject jsonPaginator = json.optJSONObject("paginator");
            count = jsonPaginator.optInt("total_result");
        }
        // favorite_list
        if (json.has("favourite_list")) {
            JSONArray jsonArray = json.optJSONArray("favourite_list");
            // favourite_list replaces songlists but leaves count as it was set above.
            songlists = new JSONHelper<Songlist>().parseJSONArray(jsonArray, new Songlist());
        }
    }
}
