package com.ixderex.tmead.util;

import android.util.Base64;

/**
 * Unpacks zipped element content for XmlBuilder.
 */
public class ContentDecoder {

	/**
	 * Base64-decodes the data and inflates the result with CodecUtil.decompress. Data that is not
	 * Base64 of deflated bytes is returned unchanged.
	 */
	public static byte[] decode(byte[] data)
	{
		try
		{
			byte[] result = CodecUtil.decompress(Base64.decode(data, Base64.DEFAULT));
			if ((result != null) && (result.length > 0))
				return result;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return data;
	}
}
