/*
 * Puts a confirm-reset button on screen and holds the context, map manager and Compose state that
 * it passes on. The class has no logic of its own. The composable extension reads every field from
 * it, so the call site only builds the holder. On click, the button closes the confirmation dialog
 * and then hands the same state objects, not copies, to azzeraTutto.
 */
package com.nortatro.rbrecorder

import android.content.Context
import android.location.Location
import android.media.MediaRecorder
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import java.io.File

// Stato usato dal pulsante che conferma l'azzeramento completo.
internal class ConfermaAzzeraButton(
    val context: Context,
    val mapManager: MapManager,
    val mostraDialogoConfermaAzzera: MutableState<Boolean>,
    val puntiTraccia: SnapshotStateList<PuntoTraccia>,
    val noteAudio: SnapshotStateList<NotaAudio>,
    val mediaRecorder: MutableState<MediaRecorder?>,
    val fileAudioCorrente: MutableState<File?>,
    val posizioneInizioAudio: MutableState<Location?>,
    val timestampInizioAudio: MutableState<Long>,
    val cartellaSessione: MutableState<File?>,
    val messaggioStato: MutableState<String>,
    val tipoPercorsoCaricato: MutableState<TipoPercorsoCaricato>,
    val nomePercorsoCaricato: MutableState<String?>,
    val contenutoPercorsoCaricato: MutableState<String?>,
    val ultimaPosizione: MutableState<Location?>,
    val precisioneGps: MutableState<Float?>,
    val sessioneAttiva: MutableState<Boolean>,
    val pausaAutomatica: MutableState<Boolean>,
    val followAttivo: MutableState<Boolean>,
    val primoCentraggioFatto: MutableState<Boolean>,
    val sessioneRecuperabile: MutableState<File?>
)

/**
 * Extension on the holder, so every argument below comes from the receiver's fields.
 */
@Composable
internal fun ConfermaAzzeraButton.invoke() {
    /**
     * Arguments to azzeraTutto are positional and must follow its parameter order. Four of them
     * (sessioneAttiva through primoCentraggioFatto) are MutableState<Boolean>, so swapping any two
     * would still compile.
     */
    Button(onClick = {
        mostraDialogoConfermaAzzera.value = false
        azzeraTutto(
            puntiTraccia, noteAudio, mapManager, context,
            mediaRecorder, fileAudioCorrente, posizioneInizioAudio, timestampInizioAudio,
            cartellaSessione, messaggioStato,
            tipoPercorsoCaricato, nomePercorsoCaricato, contenutoPercorsoCaricato,
            ultimaPosizione, precisioneGps,
            sessioneAttiva, pausaAutomatica, followAttivo, primoCentraggioFatto, sessioneRecuperabile
        )
    }) { Text(stringResource(R.string.clear_all)) }
}
