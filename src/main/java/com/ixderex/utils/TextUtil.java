/*
 * Static string helpers for emptiness, joining, trimming comma lists, digit checks and zero
 * padding. isEmpty, which also treats the literal text "null" as empty, is the test the other
 * helpers rely on.
 */
package com.ixderex.utils;

import android.support.annotation.Keep;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class TextUtil {

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(StringBuilder str) {
		return isEmpty(str.toString());
	}

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		if (str == null) {
			return true;
		}
		return str.length() == 0 || str.equals("null");
	}

	public static String trimStrs(String str) {
		if (TextUtil.isEmpty(str)) {
			return "";
		}
		StringBuilder ret = new StringBuilder();
		// Blank pieces are not empty, so "a, ,b" keeps an empty middle item and gives "a,,b",
		// while "a,,b" drops it and gives "a,b".
		for (String string : str.split(",")) {
			if (!isEmpty(string)) {
				ret.append(string.trim()).append(",");
			}
		}
		return ret.length() == 0 ? "" : ret.substring(0, ret.length() - 1);
	}

	/**
	 * 字符串join
	 * 
	 * @param strs
	 * @param separator
	 * @return
	 */
	public static String joinStrs(String[] strs, String separator) {
		if (null == strs) {
			return null;
		}
		StringBuilder ret = new StringBuilder();
		for (String accountId : strs) {
			if (!isEmpty(accountId)) {
				ret.append(separator).append(accountId);
			}
		}
		// Removes the leading separator; when nothing was appended, delete clamps to the empty
		// builder and "" is returned.
		return ret.delete(0, separator.length()).toString();
	}

	/**
	 * 判断是否是一个数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Only digit characters pass, so text with a sign or decimal point, such as "-1" or
			// "1.5", returns false.
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String fill0(int num, int len) {
		String ret = String.valueOf(num);
		int l = ret.length();
		if (l < len) {
			int a = len - l;
			for (int i = 0; i < a; i++) {
				// fill0(7, 3) prepends two zeros to give "007"; numbers already at least len
				// digits long are returned unchanged.
				ret = 0 + ret;
			}
		}
		return ret;
	}

	/**
	 * 判断是否为字母
	 * 
	 * @param sourceFileName
	 * @return
	 */
	public static boolean isLetters(String sourceFileName) {
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		Matcher match = pattern.matcher(sourceFileName);
		return match.matches();
	}

}
