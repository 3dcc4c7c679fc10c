/*
 * Holds the result of looking up artists by area: a list of top artists and a map from each
 * capital letter to the artists filed under it. parse fills the top list from topList, then probes
 * the list object once for each letter A to Z. Each array is parsed through JSONHelper with an
 * Artist prototype.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按地区查找歌手返回的对象
 * 
 */
public class ArtistInArea extends BaseObject{
	
	/**
	 * Set to an empty list in the constructor, so getTopArtistList is non-null until parse
	 * replaces it with the helper's result.
	 */
	private List<Artist> topArtistList;//热门歌手
	private Map<String, ArrayList<Artist>> charArtistMap;//按首字母分组的歌手
	/**
	 * The only keys probed under list; any other keys there are ignored.
	 */
	private String[] firstChars = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };
			
	public ArtistInArea(){
		topArtistList = new ArrayList<Artist>();
		charArtistMap = new HashMap<String, ArrayList<Artist>>();
	}
	
	@Override
	protected void parse(JSONObject o) {
		if(o == null){
			return;
		}
		JSONArray array = null;
		//热门歌手
		if(!o.isNull("topList")){
			array = o.optJSONArray("topList");
		    JSONHelper<Artist> helper = new JSONHelper<Artist>();
		    topArtistList = helper.parseJSONArray(array, new Artist());
		}
	
		//首字符	
		if(!o.isNull("list")){
			JSONObject list = o.optJSONObject("list");
			for (int i = 0; i < firstChars.length; i++) {
				array = list.optJSONArray(firstChars[i]);
				JSONHelper<Artist> helper = new JSONHelper<Artist>();
				List<Artist> subList = helper.parseJSONArray(array, new Artist());
				// Letters with no artists are not added, so a key is present in the map only when
				// that letter has artists.
				if(subList == null || subList.size() == 0){
					continue;
				}
				// The cast requires the helper to return an ArrayList, otherwise it throws
				// ClassCastException.
				charArtistMap.put(firstChars[i], (ArrayList<Artist>) subList);
			} 			
		}		
	}
	
	public List<Artist> getTopArtistList(){
		return topArtistList;
	}
	
	/**
	 * Returns the internal map itself, so changes made by a caller show up here.
	 */
	public Map<String, ArrayList<Artist>> getCharArtistList(){
		return charArtistMap;
	}

	public long calculateMemSize() {
		// Always 0, whatever has been parsed.
		return 0;
	}
	
}
