/*
 * Builds and pushes a download report under command 2, all inside its constructor.
 * StaticsXmlBuilder writes the shared header first. The constructor then appends song, vip,
 * fromtag, the hex-encoded stream url, the last CDN IP, size and error attributes in that order.
 * EndBuildXml(true) closes the item and hands a copy to StatisticsManager.
 */
package com.ixderex.statistics;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.User;
import com.ixderex.statistics.storage.SdkPreferences;
import com.ixderex.utils.TextUtil;

public class DownloadInfoStatics extends StaticsXmlBuilder {

    private final String reportTypeKey = "reportType";
    public final String Key_cdn = "cdn";
	public final String Key_cdnip = "cdnip";	
    private final String songIdKey = "songid";
    private final String singerIdKey = "singerid";
    private final String songTypeKey = "songtype";
    private final String timeKey = "time";
    private final String qualityKey = "quality";
    private final String highKey = "high";
    private final String vipKey = "vip";
    private final String errKey = "err";
    private final String errCodeKey = "errcode";
    private final String fromKey = "from";
    private final String fromTagKey="fromtag";
    private final String urlKey="url";
    private final String speedKey="speed";
    private final String sizeKey="size";
    private final String streamUrlKey="streamurl";
    private final String fUrlKey="fURL";
    private final String writeErr2Key="writeErr2";
    private final String vipLevelKey="vip_level";
    private final String vidKey="vid";

    public DownloadInfoStatics(Music music, String url, long size, int err, int errCode) {
        super(2);
        addValue(reportTypeKey, 2L);
        addValue(songIdKey, music.mId);
        addValue(singerIdKey, music.mArtistId);

        // 策略为vip和非vip
        User user = SDKEngine.getInstance().getUser();
        // vip is 1 only when a user exists and reports VIP; a null user counts as 0.
        int vip = null != user && user.isVip() ? 1 : 0;
        addValue(vipKey, vip);
        // take the fromtag query value from the url
        if (url != null && url.lastIndexOf("fromtag=") > 0) {
            String tagTemp = url.substring(url.lastIndexOf("fromtag=") + 8);
            int and = tagTemp.indexOf("&");
            if (and != -1) {
				String fromtag = tagTemp.substring(0, and);
				addValue(fromTagKey, fromtag);
			}else{
				addValue(fromTagKey, tagTemp);
			}

        }
        
        // A null or empty url gives an empty attribute.
        addValue(streamUrlKey, toHexString(url));
        addValue(Key_cdnip, SdkPreferences.getInstance().getLastCdnIp());
        addValue(sizeKey, size);
        addValue(errKey, err);
        addValue(errCodeKey, errCode);
        StatLog.logDebug("report-download", getStringBuffer().toString());
        EndBuildXml(true);
    }

    /**
     * Returns the hex form of the string's default-charset bytes, two lowercase digits per byte,
     * so "A" becomes "41". GzipUtil.gzip is not applied here. Empty input or any failure gives an
     * empty string.
     */
    public String toHexString(String value){
        if (TextUtil.isEmpty(value))
            return "";
		byte[] io = null;
        String str = "";
		StringBuilder sb = new StringBuilder();
        sb.append(value);
        io = sb.toString().getBytes();
		if (io != null && io.length != 0) {
			try {
				str = GzipUtil.toHexString(io);
				StatLog.logDebug("DownloadInfoStatics", "压缩后的：" + str);
			} catch (Exception e) {
				e.printStackTrace();
				StatLog.logError("DownloadInfoStatics", e.toString());
				return "";
			}
			if (TextUtil.isEmpty(str))
				return "";
			else
				return str;
		} else {
			return "";
		}
	}
}
