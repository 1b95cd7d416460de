/*
 * Ties a location-update registration to a Compose effect: when the effect leaves composition, the
 * updates requested on the fused client for this callback are removed.
 */
package com.nortatro.rbrecorder

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class GestioneGpsDisposableAttivo(
        private val client: FusedLocationProviderClient,
        private val callback: GestioneGpsCallback
) : DisposableEffectResult {
    /**
     * Stops location updates for this callback when the effect is disposed.
     */
    override fun dispose() {
        client.removeLocationUpdates(callback)
    }
}
