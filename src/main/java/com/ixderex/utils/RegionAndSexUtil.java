/*
 * Translates between numeric string codes and the text of the Region and Sex enums, and derives a
 * zodiac sign name from a birth date; every method is static and no state is shared. getArea
 * expands region codes into comma-joined Region names, and getRegionType maps such text back to
 * one code, so getArea("2") gives the TW and HK names, which getRegionType turns back into "2".
 * getSex and getGender pair the same way for sex codes.
 */
package com.ixderex.utils;

import com.ixderex.music.model.Region;
import com.ixderex.music.model.Sex;

/**
 * 区域和性别
 */
public class RegionAndSexUtil {

	/**
	 * Tests with contains in a fixed order and returns the first match, so text holding both the
	 * MAN and KR names yields "1". Text matching none of them, including the SG or MY names,
	 * yields "5". A null str throws NullPointerException.
	 */
	public static String getRegionType(String str) {
		if (str.contains(Region.MAN.toString())) {
			return "1";
		} else if (str.contains(Region.HK.toString())
				|| str.contains(Region.TW.toString())) {
			return "2";
		} else if (str.contains(Region.INT.toString())
				|| str.contains(Region.US.toString())
				|| str.contains(Region.OTHER.toString())) {
			return "3";
		} else if (str.contains(Region.KR.toString())
				|| str.contains(Region.JP.toString())) {
			return "4";
		}
		return "5";
	}

	/**
	 * Checks TW before HK, the reverse of getRegionType's order; OTHER and unmatched text both
	 * give an empty string.
	 */
	public static String getCountry(String str) {
		if (str.contains(Region.MAN.toString())) {
			return "中国";
		} else if (str.contains(Region.TW.toString())) {
			return "台湾";
		} else if (str.contains(Region.HK.toString())) {
			return "香港";
		} else if (str.contains(Region.INT.toString())) {
			return "欧洲";
		} else if (str.contains(Region.US.toString())) {
			return "美国";
		} else if (str.contains(Region.KR.toString())) {
			return "韩国";
		} else if (str.contains(Region.JP.toString())) {
			return "日本";
		} else if (str.contains(Region.SG.toString())) {
			return "新加坡";
		} else if (str.contains(Region.MY.toString())) {
			return "马来西亚";
		} else if (str.contains(Region.OTHER.toString())) {
			return "";
		} else {
			return "";
		}
	}

	// 获得星座
	public static String getConstellation(String birth) {
		String constellation = "";
		if (null != birth) {
			// Expects a year-month-day string split on hyphens: "1990-03-21" gives month1 3 and
			// day 21, which falls in the March 21 to April 19 range. Fewer than three parts, or a
			// month and day outside every range, leaves the empty string; non-numeric parts throw
			// NumberFormatException.
			String[] month = birth.split("-");
			if (month.length > 2) {
				int month1 = Integer.parseInt(month[1]);
				int day = Integer.parseInt(month[2]);
				if ((month1 == 1 && day >= 20) || (month1 == 2 && day <= 18)) {
					constellation = "水瓶座";
				} else if ((month1 == 2 && day >= 19)
						|| (month1 == 3 && day <= 20)) {
					constellation = "双鱼座";
				} else if ((month1 == 3 && day >= 21)
						|| (month1 == 4 && day <= 19)) {
					constellation = "白羊座";
				} else if ((month1 == 4 && day >= 20)
						|| (month1 == 5 && day <= 20)) {
					constellation = "金牛座";
				} else if ((month1 == 5 && day >= 21)
						|| (month1 == 6 && day <= 21)) {
					constellation = "双子座";
				} else if ((month1 == 6 && day >= 22)
						|| (month1 == 7 && day <= 22)) {
					constellation = "巨蟹座";
				} else if ((month1 == 7 && day >= 23)
						|| (month1 == 8 && day <= 22)) {
					constellation = "狮子座";
				} else if ((month1 == 8 && day >= 23)
						|| (month1 == 9 && day <= 22)) {
					constellation = "处女座";
				} else if ((month1 == 9 && day >= 23)
						|| (month1 == 10 && day <= 23)) {
					constellation = "天秤座";
				} else if ((month1 == 10 && day >= 24)
						|| (month1 == 11 && day <= 22)) {
					constellation = "天蝎座";
				} else if ((month1 == 11 && day >= 23)
						|| (month1 == 12 && day <= 21)) {
					constellation = "射手座";
				} else if ((month1 == 12 && day >= 22)
						|| (month1 == 1 && day <= 19)) {
					constellation = "摩羯座";
				}
			}
		}
		return constellation;
	}

	// 获得地区
	public static String getArea(String... regions) {
		if (null == regions) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (String region : regions) {
			// Every code, even an unknown one, first adds a comma, and substring(1) cuts the
			// leading one. So getArea("1", "9") gives the MAN name plus a trailing comma, and an
			// empty argument list gives "". A null element throws NullPointerException.
			builder.append(",");
			if (region.equals("1")) {
				builder.append(Region.MAN.toString());
			} else if (region.equals("2")) {
				builder.append(Region.TW.toString()).append(",")
						.append(Region.HK.toString());
			} else if (region.equals("4")) {
				builder.append(Region.KR.toString()).append(",")
						.append(Region.JP.toString());
			} else if (region.equals("3")) {
				// Code "3" expands to INT and US only, while getRegionType also maps OTHER to "3".
				builder.append(Region.INT.toString()).append(",")
						.append(Region.US.toString());
			} else if (region.equals("5")) {
				builder.append(Region.OTHER.toString());
			}
		}
		return builder.length() > 0 ? builder.substring(1) : "";
	}

	// 转化为本地的性别name
	public static String getSex(String sex) {
		// Null, empty, the text "null" and any unknown code all fall back to MALE, as does "4".
		String gender = Sex.MALE.toString();
		if (TextUtil.isEmpty(sex)) {
			return gender;
		}
		if ("1".equals(sex)) {
			gender = Sex.MALE.toString();
		} else if ("2".equals(sex)) {
			gender = Sex.FEMALE.toString();
		} else if ("3".equals(sex)) {
			gender = Sex.GROUP.toString();
		} else if ("4".equals(sex)) {
			gender = Sex.MALE.toString();
		}
		return gender;
	}

	// 转化为网络上的性别name
	public static String getGender(String sex) {
		String ret = "1";
		if (TextUtil.isEmpty(sex)) {
			return ret;
		}
		// The input is upper-cased before it is compared with the Sex text; anything unmatched,
		// like empty input, gives "1".
		if (Sex.MALE.toString().equals(sex.toUpperCase())) {
			ret = "1";
		} else if (Sex.FEMALE.toString().equals(sex.toUpperCase())) {
			ret = "2";
		} else if (Sex.GROUP.toString().equals(sex.toUpperCase())) {
			ret = "3";
		}
		return ret;
	}
}
