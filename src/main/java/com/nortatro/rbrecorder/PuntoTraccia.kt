/*
 * Holds one recorded GPS fix; speed is null when unavailable.
 */
package com.nortatro.rbrecorder

data class PuntoTraccia(
    val latitudine: Double,
    val longitudine: Double,
    val precisioneMetri: Float,
    val timestamp: Long,
    val velocitaMetriSecondo: Float?
)
