/*
 * Accumulates flat XML elements as <name>value</name> into a lazily created StringBuffer and
 * returns the text through getContent.
 */
package com.ixderex.tmead.util;

public class XmlBuilder {

	/**
	 * The value is appended as is, without escaping, and a null value gives an empty element. When
	 * needUnzip is set and the value is non-empty, its UTF-8 bytes go through
	 * ContentDecoder.decode and are read back as UTF-8. If that throws, it repeats with the
	 * platform default charset.
	 */
	protected static void appendTag(StringBuffer sb,
			String name, String value, boolean needUnzip) {
		if (sb == null)
			return;
		sb.append("<").append(name).append(">");
		if (value != null) {
			if ((value.length() > 0) && (needUnzip)) {
				String zippedContent = "";

				try {
					byte[] bytes = value.getBytes("UTF-8");
					zippedContent = new String(ContentDecoder.decode(bytes),
							"UTF-8");
				} catch (Exception e) {
					byte[] bytes = value.getBytes();
					zippedContent = new String(ContentDecoder.decode(bytes));
				}
				sb.append(zippedContent);
			} else {
				sb.append(value);
			}
		}
		sb.append("</").append(name)
				.append(">");
	}

	protected StringBuffer buffer;

	public XmlBuilder() {
	}

	public void setCid(int cid){
		appendInt("cid", cid);
	}
	
	/**
	 * Example: appendInt("cid", 7) adds "<cid>7</cid>".
	 */
	public final void appendInt(String name, int value) {
		appendText(name, value + "", false);
	}

	public final void appendText(String name, String value, boolean unzip) {
		// A null or empty name adds nothing and does not create the buffer.
		if ((name == null) || (name.length() == 0))
			return;
		if (this.buffer == null)
			this.buffer = new StringBuffer();
		appendTag(this.buffer, name, value, unzip);
	}

	public String getContent() {
		// Stays null until the first successful append.
		if (this.buffer == null)
			return null;
		return this.buffer.toString();
	}
}
