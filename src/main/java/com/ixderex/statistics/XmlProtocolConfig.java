/*
 * Builds the XML envelope for a statistics upload: a root element with the member id, device ids,
 * message version, a fixed ct of 11, appkey, SDK version, OS version, escaped phone model, MCC and
 * MNC, followed by pack_data inserted as it is. buildXml passes 0 for ng_msg_type, so v and cv
 * both carry msg_type.
 */
package com.ixderex.statistics;

import android.os.Build;

import com.ixderex.music.SDKEngine;
import com.ixderex.tmead.util.CodecUtil;
import com.ixderex.tmead.util.DeviceInfo;

/**
 * 统计上报协议的公共信息配置 由于多个协议都需要这些公共信息 单独放在一起
 * 
 */
public class XmlProtocolConfig {
	/**
	 * 公共请求参数是否还需要打印(只打印一次)
	 */
	private static boolean commonArgsLogged = true;

	public static String buildXml(String pack_data, int msg_type) {
		return buildXmlPack(pack_data, msg_type, 0);
	}

	/**
	 * 生成带有公共请求参数的 xml 包
	 * 
	 * @return
	 */
	public static String buildXmlPack(String pack_data,int msg_type,
			int ng_msg_type) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<root>");
			//用户ID
			sb.append("<uid>");
			sb.append(SDKEngine.getInstance().getMemberId());
			sb.append("</uid>");
            //用户设备ID
			sb.append("<udid>");
			sb.append(DeviceInfo.getUuid(SDKEngine.getInstance().getContext()));
			sb.append("</udid>");
			sb.append("<OpenUDID>");
			sb.append(DeviceInfo.getUuid(SDKEngine.getInstance().getContext()));
			sb.append("</OpenUDID>");
			sb.append("<OpenUDID2>");
			sb.append(DeviceInfo.getOpenUdid2(SDKEngine.getInstance().getContext()));
			sb.append("</OpenUDID2>");
			//上报数据的版本号
			sb.append("<v>");
			// A nonzero ng_msg_type overrides msg_type in both v and cv: (5, 0) gives <v>5</v>,
			// and (5, 7) gives <v>7</v>.
			if (ng_msg_type == 0) {
				sb.append(msg_type);
			} else {
				sb.append(ng_msg_type);
			}
			sb.append("</v>");
			//cv 与 v 的值相同
			sb.append("<cv>");
			if (ng_msg_type == 0) {
				sb.append(msg_type);
			} else {
				sb.append(ng_msg_type);
			}
			sb.append("</cv>");
			// 上报消息类型 11 语音播放日志
			sb.append("<ct>");
			sb.append(11);
			sb.append("</ct>");
			// 应用的 appkey
			sb.append("<sub_ct>");
			sb.append(SDKEngine.getInstance().getAppkey());
			sb.append("</sub_ct>");
			// SDK 版本
			sb.append("<sub_ver>");
			sb.append(SDKEngine.getInstance().getSDKVersion());
			sb.append("</sub_ver>");
			// 系统版本号
			sb.append("<os_ver>");
			sb.append(Build.VERSION.RELEASE);
			sb.append("</os_ver>");
			// 手机型号
			sb.append("<phonetype>");
			// Only the model goes through escapeXml; the other values are appended unchanged.
			sb.append(CodecUtil.escapeXml(Build.MODEL));
			sb.append("</phonetype>");
			// 网络配置的 MCC编号，MNC代码
			sb.append("<mcc>");
			String mcc = DeviceInfo.getMcc(SDKEngine.getInstance().getContext());
			// A null MCC or MNC gives an empty element instead of the text "null".
			if (mcc != null) {
				sb.append(mcc);
			} else {
				sb.append("");
			}
			sb.append("</mcc>");
			sb.append("<mnc>");
			String mnc = DeviceInfo.getMnc(SDKEngine.getInstance().getContext());
			if (mnc != null) {
				sb.append(mnc);
			} else {
				sb.append("");
			}
			sb.append("</mnc>");
			if (pack_data != null) {
				sb.append(pack_data);
			}
			sb.append("</root>");
			// The flag is static and never set back to true, so the envelope is logged only for
			// the first pack built in the process.
			if (commonArgsLogged) {
				StatLog.logInfo("XmlProtocolConfig",
						"common request args : " + sb);
				commonArgsLogged = false;
			}
		} catch (Exception e) {
			// On an exception the text built so far is returned, without the closing root tag.
			StatLog.logException("XmlProtocolConfig", e);
		}
		return sb.toString();
	}

}
