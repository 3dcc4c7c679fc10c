package com.ixderex.tmead.util;

import android.util.Base64;

/**
 * Encodes report values so they fit in an XML attribute.
 */
public class ByteCodec {

	/**
	 * The Base64 text of the data, as ASCII bytes on one line. Its characters (A-Z, a-z, 0-9, +,
	 * / and =) need no escaping inside an attribute.
	 */
	public static byte[] transform(byte[] data)
	{
		return Base64.encode(data, Base64.NO_WRAP);
	}
}
