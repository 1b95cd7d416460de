/*
 * Lays out the recording screen over a full-size map: a style toggle at top left, an
 * automatic-pause overlay, a follow-GPS button at top right and, at the bottom, the REGISTRA
 * circle and the save button. Data flows into the map manager through keyed effects and click
 * lambdas. It flows back only through the gesture callback that clears followAttivo. The recording
 * tap handler is built once per context and map manager and reads shared state at the moment it
 * fires.
 */
package com.nortatro.rbrecorder

import android.content.Context
import android.location.Location
import android.media.MediaRecorder
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Holds no state of its own: every value is a MutableState owned by the caller, so reads and
 * writes here act on the caller's state.
 */
class RecorderScreenBody(
    private val mapManager: MapManager,
    private val percorsoCaricato: MutableState<List<PuntoTraccia>?>,
    private val followAttivo: MutableState<Boolean>,
    private val usaOrtofoto: MutableState<Boolean>,
    private val pausaAutomatica: MutableState<Boolean>,
    private val sessioneAttiva: MutableState<Boolean>,
    private val ultimaPosizione: MutableState<Location?>,
    private val context: Context,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val noteAudio: SnapshotStateList<NotaAudio>,
    private val posizioneInizioAudio: MutableState<Location?>,
    private val cartellaSessione: MutableState<File?>,
    private val timestampInizioAudio: MutableState<Long>,
    private val fileAudioCorrente: MutableState<File?>,
    private val messaggioStato: MutableState<String>,
    private val nomeFileSalvataggio: MutableState<String>,
    private val mostraDialogoSalva: MutableState<Boolean>
) {

    /**
     * innerPadding comes from the caller and is applied only to the outer Box, so the map, overlay
     * and controls all stay inside it. Box children draw in declaration order, with later ones on
     * top.
     */
    @Composable
    fun Content(innerPadding: PaddingValues) {
        // Keyed on the loaded track, so the map gets the new track, null included, each time it
        // changes. There is nothing to undo on dispose.
        DisposableEffect(percorsoCaricato.value) {
            // The value is read again inside the effect, but it is also the key, so this read and
            // the key always agree when the effect starts.
            mapManager.setLoadedTrack(percorsoCaricato.value)
            onDispose { }
        }
        // The Unit key registers the gesture listener once. Any manual map gesture turns following
        // off, which brings up the "Segui GPS" button while a session is active.
        DisposableEffect(Unit) {
            // Only the manager present on first composition gets this listener, because the key is
            // Unit and not mapManager. Nothing in onDispose removes it.
            mapManager.setOnUserMapGesture {
                followAttivo.value = false
            }
            onDispose { }
        }
        // The map fills the whole Box, and every other child is placed over it by its own align
        // modifier.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Mappa
            AndroidView(
                factory = remember(mapManager) {
                    { ctx -> mapManager.createMapView(ctx) }
                },
                modifier = Modifier.fillMaxSize()
            )
            // Toggle ortofoto
            Button(
                onClick = remember(mapManager) {
                    {
                        // Flip the flag first so the map style is set from the new value.
                        usaOrtofoto.value = !usaOrtofoto.value
                        // The lambda is remembered once per mapManager but holds the state holder,
                        // so each tap reads the current flag rather than the value at the time it
                        // was remembered.
                        mapManager.cambiaStileMappa(usaOrtofoto.value)
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
            ) {
                // The label object is rebuilt on every recomposition and reads usaOrtofoto itself.
                // It receives the RowScope that the Button content lambda provides.
                OrtofotoButtonLabel(usaOrtofoto)(this)
            }
            // Banner PAUSA AUTOMATICA
            if (pausaAutomatica.value) {
                // The overlay is declared after the map and style toggle, so it dims them. The
                // follow button and bottom controls come later and stay drawn above it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The overlay Box centres this column. White text keeps it readable on the 55%
                    // black tint.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "PAUSA AUTOMATICA",
                            color = Color.White,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Riparti per continuare",
                            color = Color.White,
                            fontSize = 18.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            }
            // Pulsante "Segui GPS"
            if (sessioneAttiva.value && !followAttivo.value) {
                // The button appears only while a session runs and following is off. Once a tap
                // sets followAttivo to true, the next recomposition removes it.
                Button(
                    onClick = remember(mapManager) {
                        {
                            // Re-enable following, then recentre at once on the last known
                            // position. With no position yet, only the flag changes.
                            followAttivo.value = true
                            // The position is read when the button is tapped, not when the lambda
                            // was remembered, so it is the latest one stored in ultimaPosizione.
                            ultimaPosizione.value?.let { loc ->
                                mapManager.updateCurrentLocation(loc, true, false)
                            }
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp)
                ) {
                    Text("Segui GPS")
                }
            }
            // Pulsanti in basso
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Pulsante REGISTRA
                val gestioneRegistra = remember(context, mapManager) {
                    // Remembered per context and map manager. It gets the state holders rather
                    // than their values, so it always sees current state.
                    RecorderTapHandler(
                        sessioneAttiva = sessioneAttiva,
                        mediaRecorder = mediaRecorder,
                        ultimaPosizione = ultimaPosizione,
                        noteAudio = noteAudio,
                        context = context,
                        posizioneInizioAudio = posizioneInizioAudio,
                        cartellaSessione = cartellaSessione,
                        timestampInizioAudio = timestampInizioAudio,
                        fileAudioCorrente = fileAudioCorrente,
                        messaggioStato = messaggioStato,
                        mapManager = mapManager
                    )
                }
                // The lower alpha is only a visual cue for "no session" or "already recording".
                // Input is governed by the pointer handler, which restarts when the session flag
                // or the handler changes.
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .alpha(if (sessioneAttiva.value && mediaRecorder.value == null) 1.0f else 0.4f)
                        .background(
                            MaterialTheme.colorScheme.primary,
                            shape = CircleShape
                        )
                        .pointerInput(sessioneAttiva.value, gestioneRegistra),
                    contentAlignment = Alignment.Center
                ) {
                    // This is a plain Box, not a Button, so presses reach only the pointer
                    // handler. Alpha is 1.0 only with a session active and no recorder running.
                    // For example, during a recording it drops to 0.4.
                    Text(
                        "REGISTRA",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp
                    )
                }
                // Pulsante SALVA SESSIONE
                Button(
                    onClick = remember {
                        {
                            // Default name at minute resolution with no colons. Two saves in the
                            // same minute get the same suggestion.
                            nomeFileSalvataggio.value = LocalDateTime.now()
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm"))
                            // The name is set before the dialog is shown, so the dialog opens
                            // prefilled.
                            mostraDialogoSalva.value = true
                        }
                    },
                    enabled = sessioneAttiva.value,
                    modifier = Modifier.padding(top = 12.dp)
                ) {
                    // The remembered click lambda has no key but touches only state holders, so it
                    // never goes stale. Because the button is disabled without an active session,
                    // the save name and dialog are never set up outside one.
                    Text("SALVA SESSIONE")
                }
            }
        }
    }
}
