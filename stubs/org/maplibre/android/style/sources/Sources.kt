// Stand-in del renderer di mappe MapLibre (nativo, qui non si carica): una sorgente GeoJSON tiene
// solo le sue feature correnti. Solo i membri chiamati.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

open class Source internal constructor(val id: String)

class GeoJsonSource private constructor(id: String) : Source(id) {
    var features: List<Feature> = emptyList()
        private set

    constructor(id: String, feature: Feature) : this(id) {
        setGeoJson(feature)
    }

    constructor(id: String, features: FeatureCollection) : this(id) {
        setGeoJson(features)
    }

    fun setGeoJson(feature: Feature) {
        // The new features can be read at once, whereas MapLibre applies setGeoJson
        // asynchronously.
        features = listOf(feature)
    }

    fun setGeoJson(features: FeatureCollection) {
        this.features = features.features().orEmpty()
    }
}
