/*
 * Shows a MapLibre map and draws on it a loaded route, a recorded track, voice-note circles and a
 * rotating arrow at the current position. Callers pass data through the set and update methods.
 * Each one saves the data in a field and draws it only when the map and its style are ready, so
 * data sent early is drawn later by the style-load callbacks in createMapView or cambiaStileMappa.
 * Each overlay is a GeoJSON source plus a layer with a fixed id. The first draw on a style adds
 * both, and later draws only replace the source data. Nothing is drawn until the async callback in
 * createMapView has set the map.
 */
package com.nortatro.rbrecorder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MapManager {

 /**
  * Default style: one raster source with three tile hosts, which are tried in turn for {z}/{x}/{y}
  * tiles.
  */
 private val stileOutdoor = """
{
  "version": 8,
  "sources": {
    "outdoor": {
      "type": "raster",
      "tiles": [
        "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png",
        "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png",
        "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png"
      ],
      "tileSize": 256,
      "attribution": "© OpenStreetMap contributors | Map style: CyclOSM"
    }
  },
  "layers": [
    {
      "id": "outdoor-layer",
      "type": "raster",
      "source": "outdoor"
    }
  ]
}
""".trimIndent()

 /**
  * Imagery style; this tile service puts the row before the column in the URL ({z}/{y}/{x}).
  */
 private val stileOrtofoto = """
{
  "version": 8,
  "sources": {
    "esri": {
      "type": "raster",
      "tiles": [
        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
      ],
      "tileSize": 256,
      "attribution": "Imagery © Esri"
    }
  },
  "layers": [
    {
      "id": "esri-layer",
      "type": "raster",
      "source": "esri"
    }
  ]
}
""".trimIndent()

    /**
     * Null until getMapAsync delivers the map, and every drawing method returns early until then.
     */
    private var map: MapLibreMap? = null
    private var mapView: MapView? = null

    /**
     * Last fix received, kept so the arrow can be redrawn after any style load.
     */
    private var ultimaPosizione: Location? = null
    /**
     * Anchor fix for heading: the bearing is measured from this point, and it moves only when the
     * bearing is recomputed.
     */
    private var ultimaPosizioneBearing: Location? = null
    /**
     * Degrees from Location.bearingTo; it feeds both the arrow rotation and the camera bearing.
     */
    private var ultimoBearing: Float = 0f

    private var puntiGpx: List<PuntoTraccia> = emptyList()
    private var noteVocali: List<NotaAudio> = emptyList()
    /**
     * Kept so cambiaStileMappa can redraw the recorded track on a new style.
     */
    private var ultimaTracciaRegistrata: List<PuntoTraccia> = emptyList()

    private var onUserMapGesture: (() -> Unit)? = null

    fun setOnUserMapGesture(callback: () -> Unit) {
        onUserMapGesture = callback
    }

    fun setLoadedTrack(punti: List<PuntoTraccia>?) {
        puntiGpx = punti.orEmpty()
        drawLoadedTrack()
    }

    fun createMapView(context: Context): MapView {
        mapView = MapView(context).apply {
            getMapAsync { mapLibreMap ->
                map = mapLibreMap

                // Only user gestures fire the callback, so the animateCamera calls in
                // updateCurrentLocation never trigger it.
                mapLibreMap.addOnCameraMoveStartedListener { reason ->
                    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                        onUserMapGesture?.invoke()
                    }
                }

                // Draws any data that arrived before the map was ready, now that the first style
                // has loaded.
                mapLibreMap.setStyle(Style.Builder().fromJson(stileOutdoor)) { style ->
                    drawLoadedTrack()
                    drawVoiceWaypoints()

                    ultimaPosizione?.let {
                        drawCurrentLocationOnStyle(style, it)
                    }
                }
            }
        }

        // Safe to unwrap because it was assigned just above; the map inside it arrives later and
        // asynchronously.
        return mapView!!
    }

    fun drawLoadedTrack() {
        // If the map or style is not ready yet, the points stay in puntiGpx and are drawn by the
        // next style-load callback.
        val mapLibreMap = map ?: return
        val style = mapLibreMap.style ?: return

        // A line needs at least two points; with fewer, nothing is drawn or replaced.
        if (puntiGpx.size < 2) return

        // GeoJSON points take longitude first, so the order is swapped from the latitude/longitude
        // fields.
        val lineString = LineString.fromLngLats(
            puntiGpx.map { Point.fromLngLat(it.longitudine, it.latitudine) }
        )

        val featureCollection = FeatureCollection.fromFeature(Feature.fromGeometry(lineString))

        // A later route replaces the one already on this style.
        val source = style.getSourceAs<GeoJsonSource>("gpx-caricato-source")
        if (source != null) {
            source.setGeoJson(featureCollection)
            return
        }

        style.addSource(
            GeoJsonSource(
                "gpx-caricato-source",
                featureCollection
            )
        )

        style.addLayer(
            LineLayer("gpx-caricato-layer", "gpx-caricato-source")
                .withProperties(
                    PropertyFactory.lineColor("#0066ff"),
                    PropertyFactory.lineWidth(4f)
                )
        )
    }

    /**
     * Waits for the current style to load, then swaps the brightness bounds of its base raster
     * layer, so the relief shading shows inverted. A second call restores it.
     */
    fun invertHillshadeAfterStyleApplied() {
        val mapLibreMap = map ?: return

        mapLibreMap.getStyle { style ->
            val base = style.layers.filterIsInstance<RasterLayer>().firstOrNull() ?: return@getStyle
            // The old minimum is saved before the two bounds are overwritten; for example, min 0
            // and max 1 become min 1 and max 0.
            val minimo = base.rasterBrightnessMin.value
            base.setProperties(
                PropertyFactory.rasterBrightnessMin(base.rasterBrightnessMax.value),
                PropertyFactory.rasterBrightnessMax(minimo)
            )
        }
    }

    /**
     * Loading a new style drops every source and layer added at runtime. The callback therefore
     * redraws all stored overlays, including the recorded track.
     */
    fun cambiaStileMappa(ortofoto: Boolean) {
        val mapLibreMap = map ?: return
        val stile = if (ortofoto) stileOrtofoto else stileOutdoor

        mapLibreMap.setStyle(Style.Builder().fromJson(stile)) { style ->
            drawLoadedTrack()
            drawVoiceWaypoints()
            updateRecordedTrack(ultimaTracciaRegistrata)

            ultimaPosizione?.let {
                drawCurrentLocationOnStyle(style, it)
            }
        }
    }

    fun updateCurrentLocation(
        posizione: Location,
        centra: Boolean,
        zoomPrimoFix: Boolean
    ) {
        // The heading is only recomputed after moving at least 3 m, to avoid jitter while standing still
        ultimaPosizioneBearing?.let { precedente ->
            if (precedente.distanceTo(posizione) >= 3f) {
                // For example, with the anchor 2 m away nothing changes; at 4 m the bearing is
                // recomputed and the anchor moves to this fix.
                ultimoBearing = precedente.bearingTo(posizione)
                ultimaPosizioneBearing = posizione
            }
        } ?: run {
            ultimaPosizioneBearing = posizione
        }

        // Saved before the readiness checks, so a fix that arrives before the style loads is still
        // drawn later.
        ultimaPosizione = posizione

        val mapLibreMap = map ?: return
        val style = mapLibreMap.style ?: return

        drawCurrentLocationOnStyle(style, posizione)

        if (centra) {
            // The first fix zooms to street level (18). Later fixes keep the user's current zoom,
            // so only the position and bearing follow.
            val zoom = if (zoomPrimoFix) 18.0 else mapLibreMap.cameraPosition.zoom

            mapLibreMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(posizione.latitude, posizione.longitude))
                        .bearing(ultimoBearing.toDouble())
                        .zoom(zoom)
                        .build()
                )
            )
        }
    }

    /**
     * Creates the arrow image, source and layer on the first draw on a style; after that only the
     * point feature is replaced.
     */
    private fun drawCurrentLocationOnStyle(style: Style, posizione: Location) {
        val feature = Feature.fromGeometry(
            Point.fromLngLat(posizione.longitude, posizione.latitude)
        )

        // The layer's iconRotate expression reads this property, so the arrow turns without the
        // layer being rebuilt.
        feature.addNumberProperty("bearing", ultimoBearing)

        val source = style.getSourceAs<GeoJsonSource>("posizione-attuale-source")

        if (source != null) {
            source.setGeoJson(feature)
        } else {
            // Each new style starts without images, so the arrow is added again together with the
            // source.
            style.addImage("vehicle-arrow", creaFrecciaBitmap())

            style.addSource(
                GeoJsonSource("posizione-attuale-source", feature)
            )

            style.addLayer(
                SymbolLayer("posizione-attuale-layer", "posizione-attuale-source")
                    .withProperties(
                        PropertyFactory.iconImage("vehicle-arrow"),
                        PropertyFactory.iconRotate(Expression.get("bearing")),
                        PropertyFactory.iconRotationAlignment("map"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true)
                    )
            )
        }
    }

    private fun creaFrecciaBitmap(): Bitmap {
        val size = 64
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The arrow sits in the 64 px square with its tip at top centre (32,4) and a notch at
        // (32,44), so a bearing of 0 points north.
        val path = Path().apply {
            moveTo(32f, 4f)
            lineTo(56f, 56f)
            lineTo(32f, 44f)
            lineTo(8f, 56f)
            close()
        }

        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 6f
            strokeJoin = Paint.Join.ROUND
        }

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.RED
            style = Paint.Style.FILL
        }

        // The outline is drawn first and the fill then covers its inner half, leaving a 3 px white
        // rim outside the red arrow.
        canvas.drawPath(path, outlinePaint)
        canvas.drawPath(path, fillPaint)

        return bitmap
    }

    fun updateRecordedTrack(punti: List<PuntoTraccia>) {
        // Saved before the checks so a style change can redraw it even if the map was not ready
        // here.
        ultimaTracciaRegistrata = punti

        val mapLibreMap = map ?: return
        val style = mapLibreMap.style ?: return

        // With fewer than two points the existing line is left as it is.
        if (punti.size < 2) return

        val lineString = LineString.fromLngLats(
            punti.map { Point.fromLngLat(it.longitudine, it.latitudine) }
        )

        val featureCollection = FeatureCollection.fromFeature(
            Feature.fromGeometry(lineString)
        )

        val source = style.getSourceAs<GeoJsonSource>("traccia-registrata-source")

        if (source != null) {
            source.setGeoJson(featureCollection)
        } else {
            style.addSource(
                GeoJsonSource("traccia-registrata-source", featureCollection)
            )

            style.addLayer(
                LineLayer("traccia-registrata-layer", "traccia-registrata-source")
                    .withProperties(
                        PropertyFactory.lineColor("#ff0000"),
                        PropertyFactory.lineWidth(5f)
                    )
            )
        }
    }

    /**
     * Removes the route, recorded-track and voice-note overlays but keeps the position arrow.
     */
    fun clearAllTracks() {
        val mapLibreMap = map ?: return
        val style = mapLibreMap.style ?: return

        for (layerId in listOf(
            "gpx-caricato-layer",
            "traccia-registrata-layer",
            "wpt-vocali-layer"
        )) {
            // Layers go first because a source still used by a layer cannot be removed.
            style.getLayer(layerId)?.let {
                style.removeLayer(layerId)
            }
        }

        for (sourceId in listOf(
            "gpx-caricato-source",
            "traccia-registrata-source",
            "wpt-vocali-source"
        )) {
            style.getSource(sourceId)?.let {
                style.removeSource(sourceId)
            }
        }

        // The stored lists are emptied too, so a later style change does not draw the cleared
        // overlays again.
        puntiGpx = emptyList()
        noteVocali = emptyList()
        ultimaTracciaRegistrata = emptyList()
    }

    fun updateVoiceWaypoints(note: List<NotaAudio>) {
        // A copy is kept, so later changes to the caller's list only show after the next update.
        noteVocali = note.toList()
        drawVoiceWaypoints()
    }

    /**
     * An empty list still produces an empty collection, which clears any circles already shown.
     */
    private fun drawVoiceWaypoints() {
        val mapLibreMap = map ?: return
        val style = mapLibreMap.style ?: return

        val featureCollection = FeatureCollection.fromFeatures(
            noteVocali.map { nota ->
                Feature.fromGeometry(
                    Point.fromLngLat(nota.longitudine, nota.latitudine)
                ).apply {
                    // Each point carries its note number as a feature property.
                    addNumberProperty("numero", nota.numero)
                }
            }
        )

        val source = style.getSourceAs<GeoJsonSource>("wpt-vocali-source")

        if (source != null) {
            source.setGeoJson(featureCollection)
        } else {
            style.addSource(
                GeoJsonSource("wpt-vocali-source", featureCollection)
            )

            style.addLayer(
                CircleLayer("wpt-vocali-layer", "wpt-vocali-source")
                    .withProperties(
                        PropertyFactory.circleRadius(8f),
                        PropertyFactory.circleColor("#ff9800"),
                        PropertyFactory.circleStrokeColor("#000000"),
                        PropertyFactory.circleStrokeWidth(3f)
                    )
            )
        }
    }
}
