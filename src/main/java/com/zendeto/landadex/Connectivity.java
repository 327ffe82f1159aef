/*
 * Reads the phone's network operator name and a label for the active network through the telephony
 * and connectivity system services. A missing telephony service yields an empty operator name. A
 * missing connectivity service, or a network that is absent or not connected, yields the label
 * NONE.
 */
package com.zendeto.landadex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The carrier and the kind of network the phone is on, sent with games/update_meta.
 */
public class Connectivity {

    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    public static String getNetworkSpeed(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // A null or empty subtype name leaves only the type name; otherwise the two are joined
        // with a space, e.g. MOBILE and LTE give "MOBILE LTE".
        return info.getSubtypeName() == null || info.getSubtypeName().isEmpty() ? info.getTypeName() : info.getTypeName() + " " + info.getSubtypeName();
    }
}
