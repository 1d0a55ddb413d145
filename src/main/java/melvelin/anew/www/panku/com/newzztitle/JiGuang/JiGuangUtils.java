/*
 * Reports whether an active, connected network exists, using ConnectivityManager.
 */
package melvelin.anew.www.panku.com.newzztitle.JiGuang;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class JiGuangUtils {
    /**
     * 当前是否有可用网络
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If there is no ConnectivityManager or no active network, the result is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
