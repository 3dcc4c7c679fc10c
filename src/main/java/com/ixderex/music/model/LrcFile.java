/*
 * Holds the text of one lyric file, taken from response.docs.content of a JSON reply; parse stops
 * early when parserResponseHeader reports an error.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LrcFile  extends BaseObject {

	private String mContent;

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public long calculateMemSize() {
		long size = 0;
		size += (mContent == null ? 0 : mContent.length());
		return size;
	}

	
	@Override
	protected void parse(JSONObject obj) {
		boolean errorFlag = parserResponseHeader(obj);
		if(errorFlag) {
			return;
		}
		
		// A missing response or docs object throws here; the trace is printed and mContent keeps
		// whatever value it had before.
		try{
		    obj = obj.getJSONObject("response").getJSONObject("docs");
		    mContent = obj.optString("content");
		}catch(JSONException e) {
		    e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", content="+mContent
				+ "]";
	}

}
