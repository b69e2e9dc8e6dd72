/*
 * Two static helpers with no shared state: one classifies the active network by speed, the other
 * strips a SIP address down to its user part.
 */
package com.beltanex.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.beltanex.sdk.internal.DeviceUtils;

public class SipUtils {

    /**
     * Wi-Fi, Ethernet and 3G or faster mobile networks count as high bandwidth.
     */
    public static boolean isHighBandwidthConnection(Context context) {
        NetworkInfo info = DeviceUtils.activeNetwork(context);
        // No network, or one that is not connected, counts as low bandwidth.
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any type other than mobile counts as high, not only Wi-Fi and Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only these older and unknown mobile subtypes are low; LTE, for example, falls to default
        // and returns true.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * "sip:bob@host" gives "bob".
     */
    public static String getUsernameFromAddress(String address) {
        // Only a lowercase "sip:" prefix is stripped: "alice" stays "alice", while "sips:bob@host"
        // gives "sips:bob".
        String user = address.startsWith("sip:") ? address.substring(4) : address;
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }
}
