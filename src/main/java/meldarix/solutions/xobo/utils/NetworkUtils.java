/*
 * Reports whether the device has a usable network by asking the system connectivity service about
 * its active network.
 */
package meldarix.solutions.xobo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // The active network is null when no default network exists, and that case returns false.
        if (activeNetworkInfo != null
                && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

}
