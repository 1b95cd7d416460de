// Stand-in del renderer di mappe MapLibre (nativo, qui non si carica): una mappa semplice in
// memoria. Lo stile tiene per id sorgenti, livelli (anche quelli del suo JSON) e immagini; la
// camera tiene la sua posizione; un trascinamento sulla vista è riferito come gesto dell'utente.
// Niente viene disegnato. Solo i membri chiamati.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val mappa = MapLibreMap()
    private var trascinamento = false

    /** Come sul dispositivo, la mappa arriva in modo asincrono. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(mappa) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> trascinamento = false
            MotionEvent.ACTION_MOVE -> if (!trascinamento) {
                trascinamento = true
                mappa.avvisaMovimento(MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE)
            }
        }
        return true
    }
}

class MapLibreMap internal constructor() {
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition.Builder().build()
        private set

    private val inAttesaDelloStile = mutableListOf<Style.OnStyleLoaded>()
    private val ascoltatoriMovimento = mutableListOf<OnCameraMoveStartedListener>()

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            internal const val REASON_API_ANIMATION = 3
        }
    }

    /** Lo stile nuovo sostituisce il vecchio con tutte le sue sorgenti, livelli e immagini. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val nuovo = Style(builder.json)
        style = nuovo
        // The callback runs at once inside setStyle, unlike MapLibre, which loads the style
        // asynchronously and calls back later.
        callback.onStyleLoaded(nuovo)
        inAttesaDelloStile.toList().also { inAttesaDelloStile.clear() }.forEach { it.onStyleLoaded(nuovo) }
    }

    /** Subito se uno stile è caricato, altrimenti quando lo sarà. */
    fun getStyle(callback: Style.OnStyleLoaded) {
        style?.let { callback.onStyleLoaded(it) } ?: inAttesaDelloStile.add(callback)
    }

    fun animateCamera(update: CameraUpdate) {
        // The position changes at once, with none of the gradual movement over time that MapLibre
        // gives.
        avvisaMovimento(OnCameraMoveStartedListener.REASON_API_ANIMATION)
        cameraPosition = update.posizione
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        ascoltatoriMovimento.add(listener)
    }

    internal fun avvisaMovimento(motivo: Int) {
        ascoltatoriMovimento.toList().forEach { it.onCameraMoveStarted(motivo) }
    }
}

class Style internal constructor(json: String) {
    private val sorgenti = linkedMapOf<String, Source>()
    private val livelli = linkedMapOf<String, Layer>()
    private val immagini = mutableMapOf<String, Bitmap>()

    init {
        val radice = JSONObject(json)
        // Every JSON source becomes a plain Source whatever its type, and only raster layers are
        // kept; MapLibre builds every source and layer the JSON declares.
        radice.optJSONObject("sources")?.keys()?.forEach { addSource(Source(it)) }
        val livelliJson = radice.optJSONArray("layers")
        for (i in 0 until (livelliJson?.length() ?: 0)) {
            val livello = livelliJson!!.getJSONObject(i)
            if (livello.optString("type") == "raster") {
                addLayer(RasterLayer(livello.getString("id"), livello.getString("source")))
            }
        }
    }

    val layers: List<Layer>
        get() = livelli.values.toList()

    fun addSource(source: Source) {
        check(source.id !in sorgenti) { "Source ${source.id} already exists" }
        sorgenti[source.id] = source
    }

    fun getSource(id: String): Source? = sorgenti[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sorgenti[id] as T?

    /** Una sorgente ancora usata da un livello non si può togliere. */
    fun removeSource(id: String): Boolean =
        livelli.values.none { it.sourceId == id } && sorgenti.remove(id) != null

    fun addLayer(layer: Layer) {
        check(layer.id !in livelli) { "Layer ${layer.id} already exists" }
        livelli[layer.id] = layer
    }

    fun getLayer(id: String): Layer? = livelli[id]

    fun removeLayer(id: String): Boolean = livelli.remove(id) != null

    fun addImage(id: String, image: Bitmap) {
        immagini[id] = image
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var json = """{"version": 8, "sources": {}, "layers": []}"""
            private set

        fun fromJson(json: String) = apply { this.json = json }
    }
}
