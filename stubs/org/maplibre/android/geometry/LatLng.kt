// Stand-in del renderer di mappe MapLibre (nativo, qui non si carica): solo i membri chiamati.
package org.maplibre.android.geometry

/**
 * No latitude range check, unlike MapLibre, which throws outside -90 to 90.
 */
data class LatLng(val latitude: Double, val longitude: Double)
