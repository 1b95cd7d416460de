// Stand-in del renderer di mappe MapLibre (nativo, qui non si carica): i livelli tengono per nome
// le proprietà date, niente viene disegnato. Solo i membri chiamati.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Setting a property name again replaces its earlier value, and the raster brightness getters fall
 * back to fixed defaults when unset.
 */
class PropertyValue<T> internal constructor(val name: String, val value: T)

open class Layer internal constructor(val id: String, internal val sourceId: String) {
    private val proprieta = mutableMapOf<String, PropertyValue<*>>()

    fun setProperties(vararg properties: PropertyValue<*>) {
        for (proprieta in properties) this.proprieta[proprieta.name] = proprieta
    }

    /**
     * Returns the base Layer type, whereas MapLibre's LineLayer, CircleLayer and other subclasses
     * return their own type, so chaining loses the subtype here.
     */
    fun withProperties(vararg properties: PropertyValue<*>): Layer {
        setProperties(*properties)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T> proprieta(nome: String, predefinito: T) =
        proprieta[nome] as PropertyValue<T>? ?: PropertyValue(nome, predefinito)
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

/** La luminosità va da 0 (min) a 1 (max) finché non viene cambiata. */
class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    val rasterBrightnessMin: PropertyValue<Float>
        get() = proprieta("raster-brightness-min", 0f)
    val rasterBrightnessMax: PropertyValue<Float>
        get() = proprieta("raster-brightness-max", 1f)
}

object PropertyFactory {
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconRotate(value: Expression) = PropertyValue("icon-rotate", value)
    @JvmStatic fun iconRotationAlignment(value: String) = PropertyValue("icon-rotation-alignment", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun rasterBrightnessMin(value: Float) = PropertyValue("raster-brightness-min", value)
    @JvmStatic fun rasterBrightnessMax(value: Float) = PropertyValue("raster-brightness-max", value)
}
