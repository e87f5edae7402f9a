/*
 * Reports whether the device has an active network that is connected or connecting. It returns
 * false when the context, the connectivity service or the active network info is null.
 */
package net.calnovan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils
{
    public static boolean isOnline(Context context)
    {
        if (context == null)
        {
            return false;
        }

        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null)
        {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }

        return false;
    }
}
