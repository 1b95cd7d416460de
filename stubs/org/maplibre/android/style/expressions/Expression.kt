// Stand-in del renderer di mappe MapLibre (nativo, qui non si carica): solo i membri chiamati.
package org.maplibre.android.style.expressions

class Expression private constructor(val operatore: String, val argomento: String) {
    companion object {
        /** Legge la proprietà [chiave] di ogni feature. */
        @JvmStatic
        fun get(chiave: String) = Expression("get", chiave)
    }
}
