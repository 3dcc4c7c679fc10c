package com.ixderex.tmead.util;

public class XmlBuilder {

	/**
	 * Writes <name>value</name>, and a null value gives an empty element. Neither name nor value
	 * is escaped. On failure, the fallback decodes with the platform default charset.
	 */
	protected static void appendTag(StringBuffer paramStringBuffer,
			String paramString1, String paramString2, boolean needUnzip) {
		if (paramStringBuffer == null)
			return;
		paramStringBuffer.append("<").append(paramString1).append(">");
		if (paramString2 != null) {
			if ((paramString2.length() > 0) && (needUnzip)) {
				String zippedContent = "";

				try {
					byte[] bytes = paramString2.getBytes("UTF-8");
					zippedContent = new String(ContentDecoder.decode(bytes),
							"UTF-8");
				} catch (Exception e) {
					byte[] bytes = paramString2.getBytes();
					zippedContent = new String(ContentDecoder.decode(bytes));
				}
				paramStringBuffer.append(zippedContent);
			} else {
				paramStringBuffer.append(paramString2);
			}
		}
		paramStringBuffer.append("</").append(paramString1)
				.append(">");
	}

	protected StringBuffer buffer;

	public XmlBuilder() {
	}

	public void setCid(int cid){
		appendInt("cid", cid);
	}
	
	public final void appendInt(String paramString, int paramInt) {
		appendText(paramString, paramInt + "", false);
	}

	/**
	 * A null or empty name adds nothing. The buffer is created lazily, so getContent returns null
	 * until the first element is added.
	 */
	public final void appendText(String name, String value, boolean unzip) {
		if ((name == null) || (name.length() == 0))
			return;
		if (this.buffer == null)
			this.buffer = new StringBuffer();
		appendTag(this.buffer, name, value, unzip);
	}

	public String getContent() {
		if (this.buffer == null)
			return null;
		return this.buffer.toString();
	}
}
