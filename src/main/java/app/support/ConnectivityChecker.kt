/*
 * Keeps a process-wide connected flag that NetworkStateCallback updates from system network
 * callbacks; callers read it through isConnected. The flag starts true. It stays true until
 * register has run with a Context and a network is lost, and it also stays true if no
 * ConnectivityManager is available.
 */
package app.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log

object ConnectivityChecker {
    private var registered: Boolean = false
    /**
     * Volatile because it is written on the callback thread and read from other threads.
     */
    @Volatile
    var connected: Boolean = true

    fun register(context: Context) {
        // Only the first call proceeds. registered is set before the manager lookup, so a failed
        // lookup is never retried.
        if (registered)
            return
        else
            registered = true

        val networkStateCallback = NetworkStateCallback()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (null == connectivityManager) {
            Log.d("Ralrirel.NetHelper", "ConnectivityManager not available")
            return
        }

        // From API 24 the default network is tracked; older versions watch any network with
        // internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            connectivityManager.registerDefaultNetworkCallback(networkStateCallback)
        else {
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(networkRequest, networkStateCallback)
        }
    }

    fun isConnected() = connected
}
