/*
 * Holds a package's month, money and info strings, read from one flat JSON object with no header
 * check; calculateMemSize reports zero.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 套餐
 */
public class Product extends BaseObject {

	public String name;
	public String type;
	public String infor;
	public String desc;
	public String month;
	public String money;
	
	public long calculateMemSize() {
		return 0;
	}

	@Override
	protected void parse(JSONObject jobj) {
		month = jobj.optString("month");
		money = jobj.optString("money");
		if (jobj.has("infor")) {
			infor = jobj.optString("infor");
		}

		// Checked after infor, so when both keys exist the info value wins.
		if (jobj.has("info")) {
			infor = jobj.optString("info");
		}
	}
	
	@Override
	public String toString() {
		return "name = " + name + " type = " + type + " info = " + infor +" month = "
				+ month + " money = " + money;
	}

}
