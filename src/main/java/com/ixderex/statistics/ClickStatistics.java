/*
 * Builds one click report as a single item line under command 3 and pushes it straight from the
 * constructor, so no further calls are needed.
 */
package com.ixderex.statistics;

public class ClickStatistics extends StaticsXmlBuilder {
	public static final int CLICK_BANNER = 1001;
	public static final int CLICK_NEW_SONG = 1002;
	public static final int CLICK_HOT_FOLDER = 1003;
	public static final int CLICK_DAILY_RECOMMOND = 1004;
	public static final int CLICK_CATEGORY = 1005;
	public static final int CLICK_SINGER_LIST = 1006;
	public static final int CLICK_RADIO = 1007;
	public static final int CLICK_OPEN_KSONG = 5001;
	
	private final String clickIdKey = "clickid";
    private final String clickTypeKey = "clicktype"; 
    private final String reportTypeKey = "reportType";
    
	/**
	 * Writes reportType 3, a fixed clickid of 0 and the caller's click type, then closes the item
	 * and pushes it with the false flag.
	 */
	public ClickStatistics(int cilckType) {
		super(3);
		addValue(reportTypeKey, 3L);
		addValue(clickIdKey, 0L);
		addValue(clickTypeKey, cilckType);
		EndBuildXml();
	}
}
