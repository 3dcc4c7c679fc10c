package com.ixderex.tmead.util;

import android.content.Context;

import com.ixderex.utils.MD5Util;

/**
 * Signs the ad request body.
 */
public class AdRequestSigner {

	/**
	 * Returns the body followed by <sign>MD5 hex of (body + udid)</sign>, where udid is the value
	 * the body carries in its udid element (DeviceInfo.getUuid, "" when unknown), so the server
	 * can check the body against it. A null body gives null.
	 */
	public static String sign(Context context, String content) {
		if (content == null)
			return null;
		String udid = DeviceInfo.getUuid(context);
		String sign = MD5Util.encode(content + (udid == null ? "" : udid));
		return content + "<sign>" + sign + "</sign>";
	}
}
