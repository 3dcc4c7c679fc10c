/*
 * One timed lyric line: start and end in milliseconds plus its text. The end stays 0 until
 * Lyric.init sets it.
 */
package com.ixderex.music.model;

public class LyricSentence {

	private long mFromTime;
	private long mToTime;
	String mContent="";

	public LyricSentence(String content, long fromTime) {
		this(content, fromTime, 0L);
	}

	public LyricSentence(String content) {
		this(content, 0L, 0L);
	}

	public LyricSentence(String content, long fromTime, long toTime) {
		mContent = content;
		mFromTime = fromTime;
		mToTime = toTime;
	}

	public long getFromTime() {
		return mFromTime;
	}

	public long getToTime() {
		return mToTime;
	}

	/**
	 * Takes a boxed Long, so passing null throws on unboxing.
	 */
	public void setToTime(Long time) {
		this.mToTime = time;
	}

	public String getContent() {
		return mContent;
	}

}
