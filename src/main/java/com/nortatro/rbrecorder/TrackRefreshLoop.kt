/*
 * Polls the session folder every 2 seconds while the session is active. Each pass reads the
 * auto-pause flag and the GPX track written there, then pushes them into Compose state and the
 * map. sessioneAttiva is checked only at the top of each pass, so the loop ends up to 2 seconds
 * after the session stops, or at once if its coroutine is cancelled during delay.
 */
package com.nortatro.rbrecorder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class TrackRefreshLoop(
    private val puntiTraccia: SnapshotStateList<PuntoTraccia>,
    private val mapManager: MapManager,
    private val sessioneAttiva: MutableState<Boolean>,
    private val cartellaSessione: MutableState<File?>,
    private val pausaAutomatica: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (sessioneAttiva.value) {
            val cartella = cartellaSessione.value
            if (cartella != null) {
                val gpxFile = File(cartella, "sessione.gpx")
                val statoFile = File(cartella, "sessione_stato.txt")

                // Leggi stato pausa automatica dal file
                if (statoFile.exists()) {
                    // Only the exact text PAUSA after trimming means paused. A read error clears
                    // the flag, while a missing file leaves the last value in place.
                    pausaAutomatica.value = try {
                        statoFile.readText(Charsets.UTF_8).trim() == "PAUSA"
                    } catch (_: Exception) { false }
                }

                // Ricarica la traccia dal GPX
                if (gpxFile.exists()) {
                    val nuoviPunti = try {
                        parseGpx(gpxFile.readText(Charsets.UTF_8))
                    } catch (_: Exception) {
                        emptyList()
                    }
                    // An empty or failed parse keeps the previous track on screen. Otherwise clear
                    // followed by addAll replaces the whole list instead of appending to it.
                    if (nuoviPunti.isNotEmpty()) {
                        puntiTraccia.clear()
                        puntiTraccia.addAll(nuoviPunti)
                        mapManager.updateRecordedTrack(puntiTraccia)
                    }
                }
            }
            delay(2000L) // Aggiorna ogni 2 secondi
        }
    }
}
