/*
 * Renders the save dialog's confirm button. A click turns the typed name into a session name,
 * builds the GPX and audio-notes JSON from the recorded points and notes, and packs them with the
 * session folder into a ZIP. Only after the ZIP is created does it stop the recorder service,
 * delete the session folder and clear the track, notes, map, loaded-route, GPS and session flags.
 * On failure it sets just an error message. nomeFileSalvataggio is never reset here.
 */
package com.nortatro.rbrecorder

import android.content.Context
import android.location.Location
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

@Composable
fun SalvaSessioneButton(
    context: Context,
    mapManager: MapManager,
    puntiTraccia: SnapshotStateList<PuntoTraccia>,
    noteAudio: SnapshotStateList<NotaAudio>,
    nomeFileSalvataggio: MutableState<String>,
    cartellaSessione: MutableState<File?>,
    messaggioStato: MutableState<String>,
    sessioneRecuperabile: MutableState<File?>,
    tipoPercorsoCaricato: MutableState<TipoPercorsoCaricato>,
    nomePercorsoCaricato: MutableState<String?>,
    contenutoPercorsoCaricato: MutableState<String?>,
    percorsoCaricato: MutableState<List<PuntoTraccia>?>,
    numeroPuntiPercorso: MutableState<Int>,
    ultimaPosizione: MutableState<Location?>,
    precisioneGps: MutableState<Float?>,
    followAttivo: MutableState<Boolean>,
    primoCentraggioFatto: MutableState<Boolean>,
    sessioneAttiva: MutableState<Boolean>,
    pausaAutomatica: MutableState<Boolean>,
    mostraDialogoSalva: MutableState<Boolean>
) {
    // The name is trimmed, then loses one trailing .gpx and then one trailing .zip, with a
    // fallback for blank names. For example, " trip.gpx " becomes "trip", "a.zip.gpx" becomes "a",
    // and ".gpx" becomes blank and so becomes "RBRecorder".
    Button(
        onClick = {
            val nomeSessione = nomeFileSalvataggio.value
                .trim()
                .removeSuffix(".gpx")
                .removeSuffix(".zip")
                .ifBlank { "RBRecorder" }
            val cartella = cartellaSessione.value
            if (cartella == null) {
                messaggioStato.value = "Errore: cartella sessione assente"
                // Nothing is built or written here, and the dialog stays open because
                // mostraDialogoSalva is untouched.
                return@Button
            }
            val gpxFinale = creaGpx(puntiTraccia, noteAudio, nomeSessione)
            val jsonFinale = creaAudioNotesJson(noteAudio, nomeSessione)
            val zipCreato = salvaSessioneZip(
                context,
                cartella,
                nomeSessione,
                gpxFinale,
                jsonFinale,
                noteAudio
            )
            if (zipCreato) {
                // This cleanup runs only after a successful ZIP. A failed save therefore leaves
                // the folder on disk and all in-memory data intact.
                fermaRecorderService(context)
                cartella.deleteRecursively()
                cartellaSessione.value = null
                sessioneRecuperabile.value = null
                puntiTraccia.clear()
                noteAudio.clear()
                mapManager.clearAllTracks()
                tipoPercorsoCaricato.value = TipoPercorsoCaricato.NESSUNO
                nomePercorsoCaricato.value = null
                contenutoPercorsoCaricato.value = null
                percorsoCaricato.value = emptyList()
                numeroPuntiPercorso.value = 0
                ultimaPosizione.value = null
                precisioneGps.value = null
                followAttivo.value = false
                primoCentraggioFatto.value = false
                sessioneAttiva.value = false
                pausaAutomatica.value = false
                mostraDialogoSalva.value = false
                messaggioStato.value = "Sessione salvata: $nomeSessione.zip"
            } else {
                // The folder, data and open dialog are kept, so pressing Conferma again repeats
                // the whole attempt.
                messaggioStato.value = "Errore nella creazione dello ZIP"
            }
        }
    ) {
        Text("Conferma")
    }
}
