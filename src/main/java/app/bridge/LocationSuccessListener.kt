/*
 * Adapts a Play services success callback, whose Location may be null, to LocationResumer.
 */
package app.bridge

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener

class LocationSuccessListener(
    private val resumer: LocationResumer
) : OnSuccessListener<Location> {

    override fun onSuccess(result: Location?) {
        resumer.invoke(result)
    }
}
