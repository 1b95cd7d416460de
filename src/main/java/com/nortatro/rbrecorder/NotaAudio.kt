/*
 * Data class for one voice note: numero, coordinates, precisioneMetri, start and end timestamps,
 * and nomeFileAudio.
 */
package com.nortatro.rbrecorder

data class NotaAudio(
    val numero: Int,
    val latitudine: Double,
    val longitudine: Double,
    val precisioneMetri: Float,
    val timestampInizio: Long,
    val timestampFine: Long,
    val nomeFileAudio: String
)
