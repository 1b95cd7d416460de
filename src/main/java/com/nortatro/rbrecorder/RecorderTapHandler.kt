/*
 * Turns a press on the map into a push-to-talk audio note. The press starts recording through
 * avviaRegistrazioneAudio, and fermaRegistrazioneAudio stops it after release, after cancellation,
 * or once a 5-second minimum has passed. All state lives in the caller's MutableState holders,
 * which both functions share. A press is ignored while mediaRecorder holds a value.
 */
package com.nortatro.rbrecorder

import android.content.Context
import android.location.Location
import android.media.MediaRecorder
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import kotlinx.coroutines.delay

/**
 * mapManager is handed only to the stop calls, never to the start call; the remaining holders are
 * passed to both.
 */
class RecorderTapHandler(
    private val sessioneAttiva: MutableState<Boolean>,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val ultimaPosizione: MutableState<Location?>,
    private val noteAudio: SnapshotStateList<NotaAudio>,
    private val context: Context,
    private val posizioneInizioAudio: MutableState<Location?>,
    private val cartellaSessione: MutableState<File?>,
    private val timestampInizioAudio: MutableState<Long>,
    private val fileAudioCorrente: MutableState<File?>,
    private val messaggioStato: MutableState<String>,
    private val mapManager: MapManager
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {

                // Avvia solo se la sessione è attiva, nessuna registrazione in corso e posizione nota
                if (!sessioneAttiva.value || mediaRecorder.value != null || ultimaPosizione.value == null) return@detectTapGestures

                val pressStartTime = System.currentTimeMillis()

                // AVVIA
                avviaRegistrazioneAudio(
                    noteAudio, context, mediaRecorder, ultimaPosizione,
                    posizioneInizioAudio, cartellaSessione,
                    timestampInizioAudio, fileAudioCorrente, messaggioStato
                )

                // Aspetta rilascio
                val released = tryAwaitRelease()

                if (!released) {
                    // Gesture cancellata → salva subito
                    fermaRegistrazioneAudio(
                        noteAudio, mapManager, mediaRecorder, fileAudioCorrente,
                        posizioneInizioAudio, timestampInizioAudio,
                        cartellaSessione, messaggioStato
                    )
                    // Returning here skips the minimum-length check, so a cancelled gesture can
                    // leave a note shorter than 5 seconds.
                    return@detectTapGestures
                }

                // Timing minimo: 5 secondi
                val tempoTrascorso = System.currentTimeMillis() - pressStartTime
                if (tempoTrascorso >= 5000) {
                    // The press lasted at least 5 seconds, so the recording stops right at release
                    // with no extra wait.
                    fermaRegistrazioneAudio(
                        noteAudio, mapManager, mediaRecorder, fileAudioCorrente,
                        posizioneInizioAudio, timestampInizioAudio,
                        cartellaSessione, messaggioStato
                    )
                } else {
                    // Example: released after 1800 ms, the recording keeps running another 5000 -
                    // 1800 = 3200 ms before it is stopped.
                    // The stop runs in finally, so it also happens when the input restarts during the
                    // wait (the session is saved or the screen left).
                    val tempoRimanente = 5000 - tempoTrascorso
                    try {
                        // tempoTrascorso is below 5000 on this branch, so the wait is positive. A
                        // cancellation throws out of delay, and the finally block still runs the
                        // stop before the exception leaves onPress.
                        delay(tempoRimanente)
                    } finally {
                        fermaRegistrazioneAudio(
                            noteAudio, mapManager, mediaRecorder, fileAudioCorrente,
                            posizioneInizioAudio, timestampInizioAudio,
                            cartellaSessione, messaggioStato
                        )
                    }
                }
            }
        )
    }
}
