/*
 * Adapts a LocationCallback to a plain function, forwarding each result's last location to
 * onLocation.
 */
package com.nortatro.rbrecorder

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class GestioneGpsCallback(
    private val onLocation: (Location) -> Unit
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Results whose lastLocation is null are dropped without calling onLocation.
        result.lastLocation?.let { posizione ->
            onLocation(posizione)
        }
    }
}
