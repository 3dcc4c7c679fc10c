/*
 * MusicPackGroupList parses the response.docs array into MusicPackGroup items through JSONHelper,
 * after a response-header check.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicPackGroupList extends BaseObject {

	private List<MusicPackGroup> mItems;

	public List<MusicPackGroup> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		// A null or empty list yields 0; otherwise each group's own total is added.
		long mem = 0;
		if (!CollectionUtil.isEmpty(mItems)) {
			for (MusicPackGroup mpg : mItems) {
				mem += mpg.calculateMemSize();
			}
		}
		return mem;
	}

	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}

		JSONObject responseJSON = json.optJSONObject("response");
		// Without a "response" object, mItems keeps its previous value, null on a new instance.
		if (null != responseJSON) {
			JSONArray docsArray = responseJSON.optJSONArray("docs");
			mItems = new JSONHelper<MusicPackGroup>().parseJSONArray(docsArray,
					new MusicPackGroup());
		}
	}
}
