/*
 * Reads the ConnectivityManager's active network to tell whether the device is online and whether
 * that link is Wi-Fi, and scans the network interfaces for a local IPv4 address. A null context, a
 * missing service and no active network all read as not connected, so callers need no null checks
 * of their own.
 */
package com.ixderex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        if (null == context) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return null == cm ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return null != info && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected network of another type, such as mobile data, gives false.
        return null != info && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The first IPv4 address of this device that is not loopback, or "" when there is none.
     */
    public static String getIPAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A raw address of 4 bytes marks IPv4; IPv6 addresses carry 16 bytes and are
                    // skipped, as is loopback.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces is only logged and falls through to the empty
            // result.
            LogUtil.e("NetworkUtil", "getIPAddress : " + e.getMessage());
        }
        return "";
    }
}
