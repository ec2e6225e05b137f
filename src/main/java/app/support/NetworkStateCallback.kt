/*
 * Mirrors system network events into ConnectivityChecker.connected: true when a network becomes
 * available, false when one is lost.
 */
package app.support

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Log.d("Ralrirel.NetHelper", "Network up")
        ConnectivityChecker.connected = true
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Log.d("Ralrirel.NetHelper", "Network down")
        ConnectivityChecker.connected = false
    }
}
