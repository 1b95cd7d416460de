/*
 * Resumes an unfinished session from its folder. The click closes the dialog and reads the track
 * from sessione.gpx. Only if that yields points are the point and note lists refilled, the map
 * updated and the folder made current, before permissions are requested again. When
 * sessioneRecuperabile is null, the click only closes the dialog.
 */
package com.nortatro.rbrecorder

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import java.io.File

// Stato usato dal pulsante che riprende una sessione incompleta.
internal class RiprendiSessioneButton(
    val mapManager: MapManager,
    val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val puntiTraccia: SnapshotStateList<PuntoTraccia>,
    val noteAudio: SnapshotStateList<NotaAudio>,
    val mostraDialogoSessioneIncompleta: MutableState<Boolean>,
    val sessioneRecuperabile: MutableState<File?>,
    val cartellaSessione: MutableState<File?>,
    val messaggioStato: MutableState<String>
)

/**
 * The label uses stringResource and so is read during composition. The click lambda runs later and
 * only touches the state holders kept in the class.
 */
@Composable
internal fun RiprendiSessioneButton.invoke() {
    Button(onClick = {
        mostraDialogoSessioneIncompleta.value = false
        val sessione = sessioneRecuperabile.value
        if (sessione != null) {
            // The file names are fixed; Dispositivo.sessioneIncompleta in the tests writes its
            // fixture session with these same two names.
            val gpxFile = File(sessione, "sessione.gpx")
            // A read or parse error is treated like a missing file: only the error message is shown,
            // and sessioneRecuperabile stays set because it is cleared only on success.
            val punti = try { parseGpx(gpxFile.readText(Charsets.UTF_8)) } catch (e: Exception) { null }
            if (punti != null) {
                // Lists are cleared before being refilled, so a repeated resume does not duplicate
                // points. Notes are cleared even when no notes file exists.
                puntiTraccia.clear()
                // The parsed list is appended whole, so the point count matches the GPX exactly.
                puntiTraccia.addAll(punti)
                noteAudio.clear()
                val jsonFile = File(sessione, "sessione_audio_notes.json")
                // A missing or unreadable notes file is not an error, and the track is resumed
                // without voice waypoints.
                if (jsonFile.exists()) {
                    val jsonContent = try { jsonFile.readText(Charsets.UTF_8) } catch (e: Exception) { null }
                    if (jsonContent != null) {
                        noteAudio.addAll(parseAudioNotesJson(jsonContent))
                        // The map's voice waypoints are refreshed on this path, after the notes
                        // have been read.
                        mapManager.updateVoiceWaypoints(noteAudio)
                    }
                }
                cartellaSessione.value = sessione
                // Clearing the recoverable reference turns the top bar's left button from Riprendi
                // to Azzera or Carica percorso, depending on what is loaded.
                sessioneRecuperabile.value = null
                // The map receives the whole refilled list at once, so the resumed track is drawn
                // before any new position arrives.
                mapManager.updateRecordedTrack(puntiTraccia)
                // Permessi necessari per riprendere la registrazione.
                val permessi = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO
                )
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permessi.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                // The launch is asynchronous, so the status message is set before the user answers
                // the permission request.
                permissionLauncher.launch(permessi.toTypedArray())
                // Example: a GPX holding two points gives "Sessione ripresa: 2 punti".
                messaggioStato.value = "Sessione ripresa: ${puntiTraccia.size} punti"
            } else {
                // Nothing else changes on failure: the lists, folder and recoverable reference
                // keep their previous values.
                messaggioStato.value = "Errore nel recupero della sessione"
            }
        }
    }) { Text(stringResource(R.string.resume)) }
}
