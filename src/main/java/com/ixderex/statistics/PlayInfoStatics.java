/*
 * Builds a play report under command 1 and pushes it from its constructor. Song and singer ids are
 * kept in fields and written by the EndBuildXml overrides, so they come last before the closing
 * tag. Setters called before closing change what is written.
 */
package com.ixderex.statistics;

import com.ixderex.music.model.Music;
import com.ixderex.statistics.storage.SdkPreferences;
import com.ixderex.utils.TextUtil;

public class PlayInfoStatics extends StaticsXmlBuilder {
    
    public static final String TAG = "PlayInfoStatics"; 
	
    private String songId="";
    private String singerId="";

    public PlayInfoStatics(Music music, long time, int from, String url,
       int err, int errCode) {
        // super(1) writes the shared header first. The field initializers for songId and singerId
        // run after it, which causes no problem since nothing reads them until EndBuildXml.
        super(1);
        setSongID(music.mId);
        setSingerId(music.mArtistId);
        addValue("reportType", 1L);
        addValue("from", from);// 播放入口
        addValue("time", time);
        addValue("streamurl", toHexString(url));
        addValue("cdnip", SdkPreferences.getInstance().getLastCdnIp());
        addValue("err", err);// 失败原因
        addValue("errcode", errCode);
        StatLog.logDebug("FROM_TAG", "from in PlayInfoStatics = " + from);
        EndBuildXml(true);
    }
    
    public void setSongID(String id) {
        songId=id;
    }
    
    public void setSingerId(String id){
        singerId=id;
    }

    @Override
    public void EndBuildXml(boolean record){
        addValue("songid", songId);
        addValue("singerid", singerId);
        super.EndBuildXml(record);
        StatLog.logInfo(TAG, "PlayReporter EndBuildXml():"+getStringBuffer().toString());
    }
    
    @Override
    public void EndBuildXmlNotPush(){
        addValue("songid", songId);
        addValue("singerid", singerId);
        super.EndBuildXmlNotPush();
    }

    /**
     * Same hex encoding as in DownloadInfoStatics: default-charset bytes become two lowercase hex
     * digits each, and empty input or a failure gives an empty string.
     */
    public String toHexString(String url){
        if (TextUtil.isEmpty(url))
            return "";
		byte[] io = null;
        String str = "";
		StringBuilder sb = new StringBuilder();
        sb.append(url);
        io = sb.toString().getBytes();
		if (io != null && io.length != 0) {
			try {
				str = GzipUtil.toHexString(io);
				StatLog.logDebug(TAG, "压缩后的：" + str);
			} catch (Exception e) {
				e.printStackTrace();
				StatLog.logError(TAG, e.toString());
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
