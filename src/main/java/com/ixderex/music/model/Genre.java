/*
 * Holds one genre's id, code and name, parsed from the "categoryID", "categoryCode" and
 * "categoryName" keys unless parserResponseHeader returns true first; each value can also be set
 * through a plain setter.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class Genre extends BaseObject {

	private int genreId;
	private String genreCode;
	private String genreName;

	public long calculateMemSize() {
		long total = 0;
		// This is 4 for the int plus each string's length, so code "G1" and name "Jazz" give 4+2+4
		// = 10.
		total += 4; // int genreId;
		total += null == genreCode ? 0 : genreCode.length();
		total += null == genreName ? 0 : genreName.length();
		return total;
	}

	public int getGenreId() {
		return genreId;
	}

	public void setGenreId(int genreId) {
		this.genreId = genreId;
	}

	public String getGenreCode() {
		return genreCode;
	}

	public void setGenreCode(String genreCode) {
		this.genreCode = genreCode;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

	@Override
	public String toString() {
		return "Station{" + "genreId=" + genreId + ", genreCode='" + genreCode
				+ '\'' + ", genreName='" + genreName + '\'' + '}';
	}

	@Override
	protected void parse(JSONObject jo) {
		if (parserResponseHeader(jo))
			return;

		genreId = jo.optInt("categoryID");
		genreCode = jo.optString("categoryCode");
		genreName = jo.optString("categoryName");
	}
}
