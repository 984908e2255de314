package uk.co.elririx.cpstatus.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the active data connection: whether there is one, and its mobile network type.
 */
public class NetworkHelper {

    /**
     * False both when no network is active and when no connectivity service is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The TelephonyManager.NETWORK_TYPE_* of a mobile connection; NETWORK_TYPE_UNKNOWN for any
     * other connection or none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE)
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        return info.getSubtype();
    }

    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null)
            return "None";
        // A mobile link is named by its subtype and any other link by its type; with no active
        // network the name is "None".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : info.getTypeName();
    }

    /**
     * Null when there is no connectivity service or no active network.
     */
    static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
