// Stand-in di Google Play services (posizione "fused"): il servizio del dispositivo non c'è sotto
// Robolectric. Solo i membri che l'app chiama; gli aggiornamenti passano al LocationManager di
// Android (provider GPS), quindi ogni fix dato a quel provider arriva ai LocationCallback.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    /**
     * The priority is accepted but dropped, unlike Play services, where it decides how the
     * position is obtained; here updates always come from the GPS provider.
     */
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder {
            minUpdateIntervalMillis = millis
            return this
        }

        fun build() = LocationRequest(minOf(minUpdateIntervalMillis, intervalMillis))
    }
}

class LocationResult internal constructor(private val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val ascoltatori = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Returns nothing, where Play services returns a Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val ascoltatore = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        ascoltatori[callback] = ascoltatore
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.minUpdateIntervalMillis, 0f, ascoltatore, looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        ascoltatori.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
