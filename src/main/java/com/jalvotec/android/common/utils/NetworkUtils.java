package com.jalvotec.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkUtils {

    /**
     * True when the active network is connected (or connecting). Needs the ACCESS_NETWORK_STATE
     * permission.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the device counts as offline instead of throwing.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * The hardware address of the named interface (e.g. "wlan0") as "02:AB:...", or null when the
     * interface does not exist or has no address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface iface = NetworkInterface.getByName(interfaceName);
            if (iface == null) {
                return null;
            }
            byte[] bytes = iface.getHardwareAddress();
            if (bytes == null) {
                return null;
            }
            StringBuilder buf = new StringBuilder();
            for (byte b : bytes) {
                // Formatting a Byte with %X reads it as unsigned, so -1 gives "FF:" and 10 gives
                // "0A:". Each byte adds three characters.
                buf.append(String.format("%02X:", b));
            }
            // Drops the trailing colon. An empty hardware address gives "" rather than null.
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            return buf.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
