/*
 * Accumulates one statistics record as a single XML-like item line and hands it to
 * StatisticsManager. The int constructor writes the SDK version, an opening item tag with the
 * command id and a fixed set of device and account attributes. Subclasses then call addValue and
 * must finish with one EndBuildXml variant, which appends the closing tag. Every variant except
 * EndBuildXmlNotPush also pushes a copy. Records can travel through a Parcel as the finished text
 * plus the command id.
 */
package com.ixderex.statistics;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.net.NetRequest;
import com.ixderex.tmead.util.ByteCodec;
import com.ixderex.tmead.util.CodecUtil;
import com.ixderex.tmead.util.DeviceInfo;

public class StaticsXmlBuilder implements Parcelable{

	/**
	 * addValue only appends, so attributes appear in call order and duplicate keys are kept.
	 */
	private StringBuffer xmlBuffer = new StringBuffer();
	private int commandId;

	public StaticsXmlBuilder(int cmd) {
		StartBuildXml(cmd);
		commandId = cmd;
		// optime is in seconds, while timestamp below is in milliseconds.
		addValue("optime", System.currentTimeMillis() / 1000);
		addValue("nettype", NetworkUtil2.getNetworkType2());
		addValue("os", DeviceInfo.getOsVersion());
		// Only model is escaped; the other values are appended into the attribute as given.
		addValue("model",CodecUtil.escapeXml(DeviceInfo.getModel()));
		addValue("mcc", DeviceInfo.getMcc(SDKEngine.getInstance().getContext()));
		addValue("oauth_token", NetRequest.getAccessToken2());
		addValue("did", NetRequest.getDeviceId());
		addValue("ua", NetRequest.getDeviceUa());
		addValue("uid", SDKEngine.getInstance().getMemberId());
		addValue("imei", DeviceInfo.getDeviceId2(SDKEngine.getInstance().getContext()));
		addValue("timestamp", System.currentTimeMillis());
	}
	
	public StaticsXmlBuilder(Parcel in) {
		readFromParcel(in);
	}
	
	public StaticsXmlBuilder() {

	}

	/**
	 * A blank key is ignored and null becomes an empty value. Encoding runs only for a non-empty
	 * value: its UTF-8 bytes go through ByteCodec.transform and back to a UTF-8 string. If that
	 * throws, it falls back to the default charset.
	 */
	public void addValue(String paramKey, String paramValue, boolean isNeedEncode) {
		if (CodecUtil.isBlank(paramKey)) {
			return;
		}
		if (paramValue == null) {
			paramValue = "";
		}
                String tmpVal = "";
		if ((paramValue.length() > 0) && (isNeedEncode)) {
			
			try {
				tmpVal = new String(ByteCodec.transform(paramValue.getBytes("UTF-8")), "UTF-8");
			} catch (Exception e) {
				tmpVal = new String(ByteCodec.transform(paramValue.getBytes()));
			}
			xmlBuffer.append(" " + paramKey + "=\"" + tmpVal + "\"");
		}else {
			xmlBuffer.append(" " + paramKey + "=\"" + paramValue + "\"");
		}
	}

	public void addValue(String paramKey, long paramValue) {
		if (CodecUtil.isBlank(paramKey)) {
			return;
		}
		xmlBuffer.append(" " + paramKey + "=\"" + paramValue + "\"");
	}

	public void addValue(String paramKey, String paramValue) {
		if (CodecUtil.isBlank(paramKey)) {
			return;
		}
		if (paramValue == null) {
			paramValue = "";
		}
		xmlBuffer.append(" " + paramKey + "=\"" + paramValue + "\"");
	}

	/**
	 * Must run before any addValue, since the version text and the item tag precede all
	 * attributes.
	 */
	public void StartBuildXml(int paramInt) {
		xmlBuffer.append(SDKEngine.getInstance().getSDKVersion());
		xmlBuffer.append("<item").append(" cmd=\"" + paramInt + "\"");
	}

	/**
	 * Behaves like EndBuildXml(false).
	 */
	public void EndBuildXml() {
		xmlBuffer.append("/>");
		xmlBuffer.append("\r\n");
		if (commandId == 70){
			StatLog.logDebug("StaticsXmlBuilder", "cmd = "+commandId+"   "+xmlBuffer.toString());
		}
		pushLog(false);
	}
	
	public void EndBuildXml(boolean isPush) {
		xmlBuffer.append("/>");
		xmlBuffer.append("\r\n");
		if (commandId == 70){
			StatLog.logDebug("StaticsXmlBuilder", "cmd = "+commandId+"   "+xmlBuffer.toString());
		}
		pushLog(isPush);
	}

	/**
	 * Closes the item without pushing, for callers that read the text through getString or
	 * getStringBuffer.
	 */
	public void EndBuildXmlNotPush() {
		xmlBuffer.append("/>");
		xmlBuffer.append("\r\n");
	}

	public StringBuffer getStringBuffer() {
		return xmlBuffer;
	}

	public String getString() {
		if (xmlBuffer != null) {
			return xmlBuffer.toString();
		}
		return "";
	}

	/**
	 * After clear, getString returns an empty string.
	 */
	public void clear() {
		xmlBuffer = null;
	}

	private void pushLog(boolean flag) {
		pushLogInternal(flag, false);
	}

	/**
	 * Pushes a fresh copy of the buffer, so later appends to this builder do not alter the record
	 * passed on. Exceptions from StatisticsManager are printed and swallowed.
	 */
	private void pushLogInternal(boolean flag, boolean bool) {
		try {
			if (xmlBuffer.toString() == null) {
				StatLog.logError("StaticsXmlBuilder", "[pushLog][logInfo: null]");
				return;
			} else {
				StatLog.logError("StaticsXmlBuilder", "[pushLog][logInfo: " + "not null" + "]");
			}
			StringBuffer sb = new StringBuffer(xmlBuffer.toString());
			StatisticsManager manager = StatisticsManager.getInstance();
			manager.pushLog( sb, flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * readFromParcel reads the string and then the int, so this write order must stay the same.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(xmlBuffer.toString());
		dest.writeInt(commandId);
	}

	
	public void readFromParcel(Parcel in){
		xmlBuffer=new StringBuffer(in.readString());
		commandId=in.readInt();
	}
	
	/**
	 * Recreates a builder through the Parcel constructor, which skips the header and takes the
	 * stored text and command id.
	 */
	public static final Parcelable.Creator<StaticsXmlBuilder> CREATOR=new Parcelable.Creator<StaticsXmlBuilder>(){

		@Override
		public StaticsXmlBuilder createFromParcel(Parcel source) {
			return new StaticsXmlBuilder(source);
		}

		@Override
		public StaticsXmlBuilder[] newArray(int size) {
			return new StaticsXmlBuilder[size];
		}
		
	};
}
