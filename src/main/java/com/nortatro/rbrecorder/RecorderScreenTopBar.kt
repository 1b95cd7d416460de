/*
 * Draws the top bar of the recording screen: a three-way action button on the left, a central
 * status column and the First step button on the right. The left button's click and its label
 * check the same priority in the same order: a recoverable session first, then anything to reset,
 * otherwise the document picker. First step creates a fresh session folder under filesDir, empties
 * the point and note lists, and requests location and audio permissions, plus notifications from
 * API 33. What follows the permission answer depends on the callback tied to permissionLauncher.
 */
package com.nortatro.rbrecorder

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * This holds the caller's state objects and reads them during composition, so the screen
 * recomposes whenever any of them changes.
 */
internal class RecorderScreenTopBar(
    private val percorsoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val puntiTraccia: SnapshotStateList<PuntoTraccia>,
    private val noteAudio: SnapshotStateList<NotaAudio>,
    private val sessioneRecuperabile: MutableState<File?>,
    private val tipoPercorsoCaricato: MutableState<TipoPercorsoCaricato>,
    private val sessioneAttiva: MutableState<Boolean>,
    private val mostraDialogoSessioneIncompleta: MutableState<Boolean>,
    private val mostraDialogoConfermaAzzera: MutableState<Boolean>,
    private val precisioneGps: MutableState<Float?>,
    private val messaggioStato: MutableState<String>,
    private val numeroPuntiPercorso: MutableState<Int>,
    private val intervalloGpsSecondi: MutableState<Int>,
    private val cartellaSessione: MutableState<File?>,
) {
    @Composable
    operator fun invoke() {
        // SpaceBetween pushes the two buttons to the edges. The weighted column between them takes
        // the remaining width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Example: with no recoverable session, type NESSUNO, no active session and both lists
            // empty, hasCurrentTraceToReset is false and a tap opens the picker. A single recorded
            // point or note, a loaded GPX or an active session makes it true, and the tap asks to
            // confirm the reset.
            Button(
                onClick = {
                    val hasRecoverableSession =
                        sessioneRecuperabile.value != null
                    val hasCurrentTraceToReset =
                        !(tipoPercorsoCaricato.value == TipoPercorsoCaricato.NESSUNO &&
                                !sessioneAttiva.value &&
                                puntiTraccia.isEmpty() && noteAudio.isEmpty())
                    when {
                        // A recoverable session wins even when a trace is also loaded, so the
                        // incomplete-session dialog always comes before the reset confirmation.
                        hasRecoverableSession -> mostraDialogoSessioneIncompleta.value = true
                        // The picker filter accepts every MIME type, so the kind of file chosen is
                        // not restricted at this point.
                        hasCurrentTraceToReset -> mostraDialogoConfermaAzzera.value = true
                        else -> percorsoLauncher.launch(arrayOf("*/*"))
                    }
                }
            ) {
                // This recomputes the condition used in onClick, so the label always names the
                // action a tap will run. Keep both copies identical.
                val hasCurrentTraceToReset =
                    !(tipoPercorsoCaricato.value == TipoPercorsoCaricato.NESSUNO &&
                            !sessioneAttiva.value &&
                            puntiTraccia.isEmpty() && noteAudio.isEmpty())
                Text(
                    text = when {
                        sessioneRecuperabile.value != null -> "Riprendi"
                        hasCurrentTraceToReset -> "Azzera"
                        else -> "Carica percorso"
                    }
                )
            }
            // weight(1f) gives this column the width left between the two buttons.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With no fix yet, the accuracy is null and a placeholder is shown. A value of
                // 3.14 shows as "GPS: 3.1 m", using the default locale's decimal separator.
                val gpsText = precisioneGps.value
                    ?.let { "GPS: %.1f m".format(it) }
                    ?: "GPS: -- m"
                Text(
                    text = gpsText,
                    fontSize = 14.sp
                )
                // Long status messages are cut to two lines so the bar keeps a bounded height.
                Text(
                    text = messaggioStato.value,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )
                // The when has no else branch, so any new TipoPercorsoCaricato case must get its
                // own label here before this compiles.
                val modeText = when (tipoPercorsoCaricato.value) {
                    TipoPercorsoCaricato.NESSUNO -> {
                        // With nothing loaded, the session flag separates recording a new track
                        // from the idle ready state.
                        if (sessioneAttiva.value) {
                            "Modalità: nuova traccia"
                        } else {
                            "Modalità: pronta"
                        }
                    }
                    TipoPercorsoCaricato.GPX -> "Modalità: GPX caricato"
                    TipoPercorsoCaricato.JSON -> "Modalità: JSON caricato"
                }
                Text(
                    text = modeText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                // The route point count appears only for GPX. A JSON route or no route gives empty
                // text here.
                Text(
                    text = if (tipoPercorsoCaricato.value == TipoPercorsoCaricato.GPX) {
                        "Punti GPX: ${numeroPuntiPercorso.value}"
                    } else {
                        ""
                    },
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                // Reading size on the snapshot lists subscribes the bar to them, so every added or
                // cleared point or note updates the counters.
                Text(
                    text = "Punti: ${puntiTraccia.size}",
                    fontSize = 12.sp
                )
                Text(
                    text = "Note audio: ${noteAudio.size}",
                    fontSize = 12.sp
                )
            }
            // This button is enabled only with no active session and nothing to recover, so
            // clearing the points and notes here cannot discard a running or resumable trace.
            Button(
                onClick = {
                    intervalloGpsSecondi.value = 2
                    val nome = "RBRecorder_${System.currentTimeMillis()}"
                    val dir = File(context.filesDir, nome)
                    if (!dir.exists()) dir.mkdirs()
                    cartellaSessione.value = dir
                    puntiTraccia.clear()
                    noteAudio.clear()
                    val permessi = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.RECORD_AUDIO
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permessi += Manifest.permission.POST_NOTIFICATIONS
                    permissionLauncher.launch(permessi.toTypedArray())
                },
                enabled = sessioneAttiva.value == false && sessioneRecuperabile.value == null
            ) {
                // A tap resets the GPS interval to 2 seconds and names the folder from the current
                // millisecond, for example RBRecorder_1000 at 1000 ms. It sets cartellaSessione
                // before launching the permission request, so the folder is already in place when
                // the answer arrives.
                Text("First step")
            }
        }
    }
}
