/*
 * Embeds the map view built by the map manager and keeps its loaded track and voice notes in step
 * with composition through two keyed effects.
 */
package com.nortatro.rbrecorder

import android.content.Context
import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The map of RecorderScreen. The loaded points and the notes are handed to the map manager each
 * time they change; the position marker comes from GestioneGps.
 */
@Composable
fun MapView(
    modifier: Modifier,
    mapManager: MapManager,
    context: Context,
    messaggioStato: MutableState<String>,
    posizioneCorrente: Location?,
    tracce: List<PuntoTraccia>?,
    audio: SnapshotStateList<NotaAudio>
) {
    // The factory runs only when the view is first created; later recompositions reuse the same
    // map view.
    AndroidView(factory = { mapManager.createMapView(context) }, modifier = modifier)
    // A null track is passed on as well, so clearing the loaded route also reaches the map.
    DisposableEffect(tracce) {
        mapManager.setLoadedTrack(tracce)
        onDispose { }
    }
    // The key is a fresh copy of the list, compared by content, so adding or removing a note
    // reruns the effect even though the list object stays the same.
    DisposableEffect(audio.toList()) {
        mapManager.updateVoiceWaypoints(audio)
        onDispose { }
    }
}
