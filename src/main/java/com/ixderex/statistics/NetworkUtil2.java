/*
 * Maps the device's active connection to a numeric network code for statistics headers.
 * getNetworkType2 takes the context from SDKEngine and delegates to resolveNetworkType, which
 * checks connectivity. For mobile links, it asks getMobileNetworkType to turn the telephony
 * network type into a generation code. Lookup failures do not propagate; they fall back to 1010 or
 * 1020.
 */
package com.ixderex.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixderex.music.SDKEngine;

// Network codes: 1000 not connected, 1010 other, 1030 wifi, 1020-1023 mobile.
public class NetworkUtil2 {

    private static long lastQueryTime = 0;

    private static int cachedNetType = 0;

    private static boolean checkEnabled = true;

    /**
     * The StaticsXmlBuilder constructor calls this for the nettype attribute of each report.
     */
    public static int getNetworkType2() {
    	Context context= SDKEngine.getInstance().getContext();
        return resolveNetworkType(context);
    }
    
    /**
     * A null or disconnected active network gives 1000. An error while reading the type gives
     * 1010. An error reaching ConnectivityManager, such as a null context, is logged and also
     * gives 1010.
     */
    public static int resolveNetworkType(Context context) { 
        try {
            ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                try {
                    int type = ni.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        return 1030;
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        return getMobileNetworkType(context);
                    } else {
                        return 1010;
                    }
                } catch (Exception e) {
                    // reported as other network
                }
                return 1010;
            } else {
                return 1000;
            }
        } catch (Exception e) {
            StatLog.logException("ApnManager", e);
        }
        return 1010;
    } 
    /**
     * Groups telephony types into 1021, 1022 and 1023, with 1020 for unknown or unlisted types.
     * Any exception, such as a missing telephony service, also returns 1020.
     */
    private static int getMobileNetworkType(Context context) {
        try {
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (teleMgr.getNetworkType()) {

                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return 1020;
                
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 1021;
    
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 1021;
    
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 1022;
    
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 1021;

                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return 1021;
    
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return 1022;
    
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return 1022;
    
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return 1022;
    
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 1022;
    
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 1022;
    
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 1022;
                // These raw numbers share one switch with the named constants above, so each must
                // differ from every named value or the switch will not compile.
                case 11:
                    return 1021;
                case 13:
                    return 1023;
                case 14:
                    return 1022;
                default:
                    return 1020;
            }
        } catch (Exception e) {
            return 1020;
        }
    }
}
