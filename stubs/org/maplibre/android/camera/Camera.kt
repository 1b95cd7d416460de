// Stand-in del renderer di mappe MapLibre (nativo, qui non si carica): la posizione della camera
// è solo tenuta in memoria, niente viene disegnato. Solo i membri chiamati.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Tilt and padding are not kept, unlike MapLibre's CameraPosition.
 */
class CameraPosition internal constructor(val target: LatLng?, val zoom: Double, val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var bearing = 0.0

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, bearing)
    }
}

class CameraUpdate internal constructor(internal val posizione: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(posizione: CameraPosition) = CameraUpdate(posizione)
}
