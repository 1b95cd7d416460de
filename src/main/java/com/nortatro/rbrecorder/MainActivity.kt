/*
 * Records a field session: location fixes become a track, voice notes are recorded as m4a files
 * tied to the position where each one began, and the session is exported as a ZIP holding a GPX, a
 * JSON of the notes and the audio files. State lives in Compose MutableState values remembered by
 * RecorderScreen or by the setContent block of MainActivity, and is handed to top-level functions
 * that read and change it in place. A session folder must be set before the recorder service or a
 * voice note can start, and a running note must be stopped before the next one can begin. Routes
 * picked with OpenDocument are checked, parsed when they are GPX, and shown on the map.
 */
package com.nortatro.rbrecorder

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.nortatro.rbrecorder.ui.theme.RBRecorderTheme
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.StringReader
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Builds GPX 1.1 text by plain string appends: one wpt per note in list order, then a single trk
 * with one trkseg holding every point in list order. Empty lists still give a complete document
 * with no waypoints and an empty segment. For a note with numero 7 and nomeBase "gita", the
 * waypoint is named WPT007 and its desc is gita_WPT007.m4a, the same name salvaSessioneZip gives
 * that audio entry in the ZIP.
 */
fun creaGpx(
    punti: List<PuntoTraccia>,
    note: List<NotaAudio>,
    nomeBase: String
): String = buildString {
    append("""<?xml version="1.0" encoding="UTF-8"?>""")
    append("\n")
    append("""<gpx version="1.1" creator="RB Recorder" xmlns="http://www.topografix.com/GPX/1/1">""")
    append("\n")

    for (nota in note) {
        // %03d pads to at least three digits: 7 gives WPT007 and 42 gives WPT042, while 1000 gives
        // WPT1000 with four digits.
        val nomeWpt = "WPT%03d".format(nota.numero)
        val nomeAudio = "${nomeBase}_${nomeAudio(nota.numero)}"

        // The waypoint sits where the recording started, because fermaRegistrazioneAudio fills the
        // note from posizioneInizioAudio rather than from the position at stop.
        append("""  <wpt lat="${nota.latitudine}" lon="${nota.longitudine}">""")
        append("\n")
        append("    <name>$nomeWpt</name>\n")
        // Instant.toString writes ISO-8601 in UTC with a trailing Z, which parseGpx reads back
        // with Instant.parse; track point times below use the same form.
        append("    <time>${Instant.ofEpochMilli(nota.timestampInizio)}</time>\n")
        append("    <desc>$nomeAudio</desc>\n")
        append("  </wpt>\n")
    }

    append("  <trk>\n")
    append("    <name>RB Recorder Track</name>\n")
    append("    <trkseg>\n")

    for (punto in punti) {
        append("""      <trkpt lat="${punto.latitudine}" lon="${punto.longitudine}">""")
        append("\n")
        append("        <time>${Instant.ofEpochMilli(punto.timestamp)}</time>\n")
        append("        <extensions>\n")
        // accuracy and speed_android are custom children under extensions, and parseGpx reads
        // exactly these two names back into precision and speed.
        append("          <accuracy>${punto.precisioneMetri}</accuracy>\n")

        // Speed is written only when the point carries one, so a point taken from a fix without
        // hasSpeed has no speed_android, and parseGpx restores its speed as null.
        punto.velocitaMetriSecondo?.let {
            append("          <speed_android>$it</speed_android>\n")
        }

        append("        </extensions>\n")
        append("      </trkpt>\n")
    }

    append("    </trkseg>\n")
    append("  </trk>\n")
    append("</gpx>\n")
}

/**
 * Builds the audio file name for a note number, for example 5 gives WPT005.m4a. The same name is
 * used for the file in the session folder, after the nomeBase prefix in the GPX, JSON and ZIP, and
 * when parseAudioNotesJson rebuilds notes.
 */
fun nomeAudio(numero: Int): String = "WPT%03d.m4a".format(numero)

/**
 * Returns a prepared recorder that writes AAC audio from the microphone into an MPEG-4 file at
 * fileOutput; the caller must still call start(), and later stop() and release(). From Android 12
 * (S) onward the constructor that takes a Context is used, and below that the deprecated one
 * without arguments.
 */
fun creaMediaRecorder(context: Context, fileOutput: File): MediaRecorder {
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }
    // MediaRecorder requires this order: source, format, encoder, file, then prepare. prepare()
    // can throw IOException to the caller, after the recorder is released.
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    recorder.setOutputFile(fileOutput.absolutePath)
    try {
        recorder.prepare()
    } catch (e: IOException) {
        // The caller never receives this instance when prepare() fails, so releasing it here
        // before rethrowing is the only point where its native resources can be freed.
        recorder.release()
        throw e
    }
    return recorder
}

/**
 * Starts RecorderService with the start action and the absolute path of the session folder as an
 * extra. Without a session folder it returns at once and no service is started.
 */
fun avviaRecorderService(context: Context, cartellaSessione: MutableState<File?>) {
    val cartella = cartellaSessione.value ?: return
    val intent = Intent(context, RecorderService::class.java)
    intent.action = RecorderService.AZIONE_AVVIA
    intent.putExtra(RecorderService.EXTRA_CARTELLA_SESSIONE, cartella.absolutePath)
    // ContextCompat uses startForegroundService from Android 8 onward and plain startService below
    // that; on Android 8 and later the started service must call startForeground soon after, or
    // the system stops the app.
    ContextCompat.startForegroundService(context, intent)
}

/**
 * The stop request is sent through startService with the stop action, so it reaches the service as
 * a command instead of the service being stopped from outside.
 */
fun fermaRecorderService(context: Context) {
    val intent = Intent(context, RecorderService::class.java)
    intent.action = RecorderService.AZIONE_FERMA
    context.startService(intent)
}

/**
 * Starts a voice note at the current position. It returns without any message when a recording is
 * already running, when there is no fix yet, or when no session folder is set; it reports
 * "Microfono non disponibile" when preparing or starting the recorder fails. On success,
 * mediaRecorder, fileAudioCorrente, inizioAudioMs and posizioneInizioAudio describe the running
 * note until fermaRegistrazioneAudio reads them.
 */
fun avviaRegistrazioneAudio(
    note: SnapshotStateList<NotaAudio>,
    context: Context,
    mediaRecorder: MutableState<MediaRecorder?>,
    posizioneCorrente: MutableState<Location?>,
    posizioneInizioAudio: MutableState<Location?>,
    cartellaSessione: MutableState<File?>,
    inizioAudioMs: MutableState<Long>,
    fileAudioCorrente: MutableState<File?>,
    messaggio: MutableState<String>
) {
    if (mediaRecorder.value != null) return

    val posizione = posizioneCorrente.value ?: return
    // The note is placed where recording starts, so the position is kept here rather than read at
    // stop.
    posizioneInizioAudio.value = posizione

    // The number is one more than the notes saved so far: with three notes, the new file is
    // WPT004.m4a. fermaRegistrazioneAudio computes note.size + 1 again when it adds the note, so
    // the two numbers agree as long as the list does not change while recording.
    val numero = note.size + 1
    val cartella = cartellaSessione.value ?: return
    val file = File(cartella, nomeAudio(numero))

    // prepare() inside throws when the microphone is busy or the folder is missing. The recorder
    // state below is assigned only after it succeeds, so a failure leaves mediaRecorder null.
    val recorder = try {
        creaMediaRecorder(context, file)
    } catch (_: Exception) {
        messaggio.value = "Microfono non disponibile"
        return
    }

    // The start time is taken just before start(), and together with the stop time it becomes the
    // note's timestampInizio and timestampFine.
    inizioAudioMs.value = System.currentTimeMillis()
    fileAudioCorrente.value = file
    // The recorder is stored before start(), so the UI and the reset already see it as running;
    // the catch below undoes this when start() fails.
    mediaRecorder.value = recorder

    try {
        recorder.start()
    } catch (_: Exception) {
        // start() fails too when the microphone is taken: the recorder is released and the state
        // cleared again.
        recorder.release()
        mediaRecorder.value = null
        fileAudioCorrente.value = null
        messaggio.value = "Microfono non disponibile"
        return
    }
    messaggio.value = "Registrazione audio..."
}

/**
 * Stops the running voice note and, if a valid file and a start position remain, adds it as a
 * note, refreshes the map waypoints and rewrites sessione_audio_notes.json in the session folder.
 * It returns at once when nothing is recording. Otherwise mediaRecorder, fileAudioCorrente and
 * posizioneInizioAudio are cleared at the end, whether or not the note was kept.
 */
fun fermaRegistrazioneAudio(
    note: SnapshotStateList<NotaAudio>,
    mapManager: MapManager,
    mediaRecorder: MutableState<MediaRecorder?>,
    fileAudioCorrente: MutableState<File?>,
    posizioneInizioAudio: MutableState<Location?>,
    inizioAudioMs: MutableState<Long>,
    cartellaSessione: MutableState<File?>,
    messaggio: MutableState<String>
) {
    val recorder = mediaRecorder.value ?: return

    try {
        recorder.stop()
    } catch (_: Exception) {
        // Il file non è una registrazione valida: viene eliminato e nessuna nota è aggiunta.
        fileAudioCorrente.value?.delete()
        fileAudioCorrente.value = null
    } finally {
        // release() runs in finally, so the recorder is freed both after a good stop and after a
        // failed one.
        recorder.release()
    }

    val file = fileAudioCorrente.value
    val posizioneInizio = posizioneInizioAudio.value
    val fineAudioMs = System.currentTimeMillis()

    // A failed stop has just set fileAudioCorrente to null, so this check is what drops the note
    // in that case.
    if (file != null && posizioneInizio != null) {
        // nomeFileAudio keeps the bare WPTnnn.m4a name, which salvaSessioneZip looks up in the
        // session folder when it builds the ZIP.
        val notaAudio = NotaAudio(
            numero = note.size + 1,
            latitudine = posizioneInizio.latitude,
            longitudine = posizioneInizio.longitude,
            precisioneMetri = posizioneInizio.accuracy,
            timestampInizio = inizioAudioMs.value,
            timestampFine = fineAudioMs,
            nomeFileAudio = file.name
        )
        note.add(notaAudio)
        // The map receives the whole list of notes, not just the new one.
        mapManager.updateVoiceWaypoints(note)

        val cartella = cartellaSessione.value
        if (cartella != null) {
            // The JSON is rebuilt with every note after each addition, using "sessione" as the
            // prefix, so each file_audio reads like sessione_WPT001.m4a; salvaTestoAtomico writes
            // it to a temporary file first and only then replaces the old one.
            val json = creaAudioNotesJson(note, "sessione")
            salvaTestoAtomico(File(cartella, "sessione_audio_notes.json"), json)
        }
    }

    // These are cleared whether or not a note was kept, so the next avviaRegistrazioneAudio call
    // is not stopped by its early return.
    mediaRecorder.value = null
    fileAudioCorrente.value = null
    posizioneInizioAudio.value = null
    messaggio.value = if (file != null && posizioneInizio != null) "Nota audio salvata" else "Nota audio non salvata"
}

/**
 * Clears the whole session: stops the recorder service, finishes a running voice note, empties the
 * track, the notes and the map, resets the state values passed in, and deletes the session folder
 * with all its files. The recording is stopped before the lists are cleared and the folder is
 * deleted, so the recorder is released while its file still exists.
 */
fun azzeraTutto(
    tracce: SnapshotStateList<PuntoTraccia>,
    note: SnapshotStateList<NotaAudio>,
    mapManager: MapManager,
    context: Context,
    mediaRecorder: MutableState<MediaRecorder?>,
    fileAudioCorrente: MutableState<File?>,
    posizioneInizioAudio: MutableState<Location?>,
    inizioAudioMs: MutableState<Long>,
    cartellaSessione: MutableState<File?>,
    messaggio: MutableState<String>,
    tipoPercorsoCaricato: MutableState<TipoPercorsoCaricato>,
    nomeFileCaricato: MutableState<String?>,
    contenutoFileCaricato: MutableState<String?>,
    posizioneCorrente: MutableState<Location?>,
    precisioneMetri: MutableState<Float?>,
    gpsAttivo: MutableState<Boolean>,
    tracciamentoAbilitato: MutableState<Boolean>,
    registrazioneAttiva: MutableState<Boolean>,
    gpsFixConfermato: MutableState<Boolean>,
    fileGpxSessione: MutableState<File?>
) {
    fermaRecorderService(context)

    // fermaRegistrazioneAudio releases the recorder; the note it may add and the JSON it may write
    // are removed again by the clear and the folder deletion below.
    if (mediaRecorder.value != null) {
        fermaRegistrazioneAudio(
            note = note,
            mapManager = mapManager,
            mediaRecorder = mediaRecorder,
            fileAudioCorrente = fileAudioCorrente,
            posizioneInizioAudio = posizioneInizioAudio,
            inizioAudioMs = inizioAudioMs,
            cartellaSessione = cartellaSessione,
            messaggio = messaggio
        )
    }

    tracce.clear()
    note.clear()
    mapManager.clearAllTracks()

    tipoPercorsoCaricato.value = TipoPercorsoCaricato.NESSUNO
    nomeFileCaricato.value = null
    contenutoFileCaricato.value = null
    posizioneCorrente.value = null
    precisioneMetri.value = null
    gpsAttivo.value = false
    tracciamentoAbilitato.value = false
    registrazioneAttiva.value = false
    gpsFixConfermato.value = false

    fileAudioCorrente.value = null
    posizioneInizioAudio.value = null
    inizioAudioMs.value = 0L

    // deleteRecursively removes the audio files, the notes JSON and the GPX of the session; in
    // RecorderScreen this is the ev_ folder, so the hour folder above it stays.
    cartellaSessione.value?.deleteRecursively()
    cartellaSessione.value = null
    fileGpxSessione.value = null
    messaggio.value = "Azzerato"
}

/**
 * Loads the route picked with OpenDocument, for both RecorderScreen and the session screen of
 * MainActivity.
 */
fun caricaPercorso(
    context: Context,
    uri: Uri?,
    contenutoFileCaricato: MutableState<String?>,
    nomeFileCaricato: MutableState<String?>,
    tipoPercorsoCaricato: MutableState<TipoPercorsoCaricato>,
    puntiCaricatiDaFile: MutableState<List<PuntoTraccia>?>,
    numeroPuntiPercorso: MutableState<Int>,
    messaggioStato: MutableState<String>
) {
    // A null uri, as when the picker is cancelled, leaves every state unchanged.
    if (uri == null) return

    // The text is read in full as UTF-8; a missing stream or a read error gives null, which later
    // fails the validity check.
    val testo = try {
        context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    } catch (_: Exception) {
        null
    }

    contenutoFileCaricato.value = testo

    // The display name comes from OpenableColumns.DISPLAY_NAME in the provider's first row; a
    // missing column or an empty cursor gives null.
    val nomeFile = context.contentResolver
        .query(uri, null, null, null, null)
        ?.use { cursor ->
            val indiceNome = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

            if (indiceNome >= 0 && cursor.moveToFirst()) {
                cursor.getString(indiceNome)
            } else {
                null
            }
        }
    nomeFileCaricato.value = nomeFile

    // The type is chosen by extension only, ignoring case: Route.GPX is GPX, notes.json is JSON,
    // and anything else, including a null name, is NESSUNO.
    tipoPercorsoCaricato.value = when {
        nomeFile?.endsWith(".gpx", ignoreCase = true) == true -> TipoPercorsoCaricato.GPX
        nomeFile?.endsWith(".json", ignoreCase = true) == true -> TipoPercorsoCaricato.JSON
        else -> TipoPercorsoCaricato.NESSUNO
    }

    // The content check is a light test, not a parse: GPX text only has to contain <gpx somewhere,
    // and JSON text only has to start with { or [ once leading whitespace is trimmed.
    val isValido = when (tipoPercorsoCaricato.value) {
        TipoPercorsoCaricato.GPX -> contenutoFileCaricato.value?.contains("<gpx", ignoreCase = true) == true
        TipoPercorsoCaricato.JSON -> contenutoFileCaricato.value
            ?.trimStart()
            ?.let { it.startsWith("{") || it.startsWith("[") } == true
        TipoPercorsoCaricato.NESSUNO -> false
    }

    // Only GPX content is parsed into points; a valid JSON file stays in contenutoFileCaricato but
    // gives an empty point list and a count of 0.
    if (isValido && tipoPercorsoCaricato.value == TipoPercorsoCaricato.GPX) {
        // The !! holds because a GPX file counts as valid only when its content is non-null.
        puntiCaricatiDaFile.value = parseGpx(contenutoFileCaricato.value!!)
        numeroPuntiPercorso.value = puntiCaricatiDaFile.value.orEmpty().size
    } else {
        numeroPuntiPercorso.value = 0
        puntiCaricatiDaFile.value = emptyList()
    }

    // An invalid file clears the type and the name, while contenutoFileCaricato keeps whatever
    // text was read.
    if (!isValido) {
        tipoPercorsoCaricato.value = TipoPercorsoCaricato.NESSUNO
        nomeFileCaricato.value = null
    }

    messaggioStato.value = when {
        !isValido -> "File non valido o non leggibile"
        tipoPercorsoCaricato.value == TipoPercorsoCaricato.GPX -> "GPX caricato"
        tipoPercorsoCaricato.value == TipoPercorsoCaricato.JSON -> "JSON caricato"
        else -> "Formato non valido"
    }
}

/**
 * A self-contained version of the session screen that keeps all its state in remember. Location
 * updates start as soon as permission is present; points are tracked only after "Nuovo percorso"
 * has set a session folder and "Avvia" has obtained location and microphone permission. Voice
 * notes, save, reset and route loading all go through the shared top-level functions, using this
 * screen's state. RecorderScreenPreview renders it.
 */
@Composable
fun RecorderScreen() {
    val numeroPuntiPercorso = remember { mutableStateOf(0) }
    val puntiCaricatiDaFile = remember { mutableStateOf<List<PuntoTraccia>?>(emptyList()) }

    val gpsAttivo = remember { mutableStateOf(false) }
    val permessiGpsConcessi = remember { mutableStateOf(false) }
    val messaggioStato = remember { mutableStateOf("Pronto") }
    val precisioneMetri = remember { mutableStateOf<Float?>(null) }
    val intervalloGpsSecondiUi = remember { mutableStateOf(2) }

    val mostraDialogSalva = remember { mutableStateOf(false) }
    val nomeSalvataggio = remember { mutableStateOf("") }
    val posizioneCorrente = remember { mutableStateOf<Location?>(null) }
    val puntiSessione = remember { mutableStateListOf<PuntoTraccia>() }
    val tracciamentoAbilitato = remember { mutableStateOf(false) }

    val notePercorso = remember { mutableStateListOf<NotaAudio>() }

    val posizioneInizioAudio = remember { mutableStateOf<Location?>(null) }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val fileAudioCorrente = remember { mutableStateOf<File?>(null) }
    val cartellaSessione = remember { mutableStateOf<File?>(null) }
    val fileGpxSessione = remember { mutableStateOf<File?>(null) }
    val inizioAudioMs = remember { mutableStateOf(0L) }
    val contenutoFileCaricato = remember { mutableStateOf<String?>(null) }
    val mapManager = remember { MapManager() }
    val context = LocalContext.current
    val mostraDialogNuovaSessione = remember { mutableStateOf(false) }

    // Runs once on first composition; recuperaSessione gets fileGpxSessione as its
    // sessioneRecuperabile target, together with the status message.
    LaunchedEffect(Unit) {
        recuperaSessione(
            context = context,
            sessioneRecuperabile = fileGpxSessione,
            messaggioStato = messaggioStato
        )
    }

    val tipoPercorsoCaricato = remember { mutableStateOf(TipoPercorsoCaricato.NESSUNO) }
    val nomeFileCaricato = remember { mutableStateOf<String?>(null) }
    val gpsFixConfermato = remember { mutableStateOf(false) }
    val registrazioneAttiva = remember { mutableStateOf(false) }
    val mostraDialogAzzera = remember { mutableStateOf(false) }

    // Result of the start-up permission request: either fine or coarse location is enough to turn
    // GPS updates on.
    val launcherPermessiGps = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { risultati ->
        val gpsOk = risultati[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                risultati[Manifest.permission.ACCESS_COARSE_LOCATION] == true

        permessiGpsConcessi.value = gpsOk
    }

    // Runs once on first composition; the system dialog is launched only when neither location
    // permission is already granted.
    LaunchedEffect(Unit) {
        permessiGpsConcessi.value =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (!permessiGpsConcessi.value) {
            launcherPermessiGps.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // The effect reruns whenever either key changes, keeping tracciamentoAbilitato equal to
    // gpsAttivo and a set folder; for example, after "Avvia" without a folder it stays false, and
    // no fix is added to puntiSessione.
    LaunchedEffect(gpsAttivo.value, cartellaSessione.value) {
        tracciamentoAbilitato.value = gpsAttivo.value && cartellaSessione.value != null
    }

    // Result of the "Avvia" request: location (fine or coarse) and the microphone must both be
    // granted for the session to start, while location alone still enables GPS updates for the
    // map.
    val launcherPermessiSessione = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { risultati ->
        val gpsOk = risultati[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                risultati[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        val audioOk = risultati[Manifest.permission.RECORD_AUDIO] == true
        if (gpsOk) permessiGpsConcessi.value = true

        if (gpsOk && audioOk) {
            gpsAttivo.value = true
            registrazioneAttiva.value = true
            // avviaRecorderService does nothing while cartellaSessione is null, so the service
            // starts here only if "Nuovo percorso" was chosen earlier.
            avviaRecorderService(context, cartellaSessione)
            messaggioStato.value = "Sessione attiva"
        } else {
            gpsAttivo.value = false
            registrazioneAttiva.value = false
            messaggioStato.value = "Servono posizione e microfono"
        }
    }

    // After caricaPercorso, the map gets the parsed points; a JSON or invalid file passes an empty
    // list, which replaces any route shown before.
    val importaPercorso = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        caricaPercorso(
            context, uri, contenutoFileCaricato, nomeFileCaricato, tipoPercorsoCaricato,
            puntiCaricatiDaFile, numeroPuntiPercorso, messaggioStato
        )
        mapManager.setLoadedTrack(puntiCaricatiDaFile.value)
    }

    // Location updates run whenever permission is granted, independently of any session or
    // recording; only the fixes taken while tracking is enabled are kept as session points.
    GestioneGps(
        attivo = permessiGpsConcessi.value,
        intervalloSecondi = intervalloGpsSecondiUi.value,
        onLocation = { posizione ->
            posizioneCorrente.value = posizione
            precisioneMetri.value = posizione.accuracy
            // While tracking is enabled each fix becomes a point of the session, saved in its GPX.
            if (tracciamentoAbilitato.value) {
                // Positional fields: latitude, longitude, accuracy in metres, fix time in epoch
                // milliseconds from Location.time, and speed in m/s only when the fix has one.
                puntiSessione.add(
                    PuntoTraccia(
                        posizione.latitude, posizione.longitude, posizione.accuracy, posizione.time,
                        if (posizione.hasSpeed()) posizione.speed else null
                    )
                )
            }
            mapManager.updateCurrentLocation(
                posizione,
                !gpsFixConfermato.value || registrazioneAttiva.value,
                !gpsFixConfermato.value
            )
            if (!gpsFixConfermato.value) {
                // Set once, it goes back to false only through "Nuovo percorso" or the reset.
                gpsFixConfermato.value = true
            }
        }
    )

    if (mostraDialogNuovaSessione.value) {
        // "Avvia" asks for location and microphone and lets launcherPermessiSessione start the
        // session. "Nuovo percorso" creates a fresh ev_ folder inside the hour folder, named from
        // the current Instant with colons and dots turned into hyphens for a valid file name. It
        // points the session GPX at a file of the same name, and turns tracking, recording and the
        // first-fix flag off.
        AlertDialog(
            onDismissRequest = { mostraDialogNuovaSessione.value = false },
            title = { Text("Sessione") },
            text = { Text("Avviare la registrazione o creare un nuovo percorso?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        mostraDialogNuovaSessione.value = false
                        launcherPermessiSessione.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.RECORD_AUDIO
                            )
                        )
                    }
                ) {
                    Text("Avvia")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        val cartellaOra = creaCartellaSessioneConOra(context)
                        val timestamp = Instant.now().toString()
                            .replace(":", "-")
                            .replace(".", "-")

                        val nomeEvento = "ev_$timestamp"

                        val evento = File(cartellaOra, nomeEvento)
                        evento.mkdirs()

                        cartellaSessione.value = evento
                        fileGpxSessione.value = File(evento, "$nomeEvento.gpx")
                        tracciamentoAbilitato.value = false
                        registrazioneAttiva.value = false
                        gpsFixConfermato.value = false
                        messaggioStato.value = "Nuovo percorso creato"
                        mostraDialogNuovaSessione.value = false
                    }
                ) {
                    Text("Nuovo percorso")
                }
            }
        )
    }

    // Confirming runs azzeraTutto with every piece of this screen's state and then closes the
    // dialog; dismissing only closes it.
    if (mostraDialogAzzera.value) {
        AlertDialog(
            onDismissRequest = { mostraDialogAzzera.value = false },
            title = { Text("Sicuro di voler eliminare tutto?") },
            text = { Text("Verranno cancellati percorso, audio note e file GPX.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        azzeraTutto(
                            tracce = puntiSessione,
                            note = notePercorso,
                            mapManager = mapManager,
                            context = context,
                            mediaRecorder = mediaRecorder,
                            fileAudioCorrente = fileAudioCorrente,
                            posizioneInizioAudio = posizioneInizioAudio,
                            inizioAudioMs = inizioAudioMs,
                            cartellaSessione = cartellaSessione,
                            messaggio = messaggioStato,
                            tipoPercorsoCaricato = tipoPercorsoCaricato,
                            nomeFileCaricato = nomeFileCaricato,
                            contenutoFileCaricato = contenutoFileCaricato,
                            posizioneCorrente = posizioneCorrente,
                            precisioneMetri = precisioneMetri,
                            gpsAttivo = gpsAttivo,
                            tracciamentoAbilitato = tracciamentoAbilitato,
                            registrazioneAttiva = registrazioneAttiva,
                            gpsFixConfermato = gpsFixConfermato,
                            fileGpxSessione = fileGpxSessione
                        )
                        mostraDialogAzzera.value = false
                    }
                ) { Text("Elimina") }
            },
            dismissButton = {
                TextButton(onClick = { mostraDialogAzzera.value = false }) { Text("Annulla") }
            }
        )
    }

    // Saving needs a session folder; without one, the dialog just closes and the status message
    // stays as it was.
    if (mostraDialogSalva.value) {
        AlertDialog(
            onDismissRequest = { mostraDialogSalva.value = false },
            title = { Text("Salva sessione") },
            text = {
                OutlinedTextField(
                    value = nomeSalvataggio.value,
                    onValueChange = { nomeSalvataggio.value = it },
                    label = { Text("Nome file") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val cartella = cartellaSessione.value
                        if (cartella != null) {
                            // The typed name is used for the ZIP, for the GPX and JSON entries,
                            // and as the prefix in the GPX desc and JSON file_audio values, so all
                            // of them refer to the same entry names: "gita" gives gita.zip holding
                            // gita.gpx, gita_audio_notes.json and gita_WPT001.m4a.
                            val nome = nomeSalvataggio.value
                            val salvato = salvaSessioneZip(
                                context = context,
                                cartellaSessione = cartella,
                                nomeBase = nome,
                                contenutoGpx = creaGpx(puntiSessione.toList(), notePercorso.toList(), nome),
                                contenutoJson = creaAudioNotesJson(notePercorso.toList(), nome),
                                note = notePercorso.toList()
                            )
                            messaggioStato.value = if (salvato) "Sessione salvata" else "Errore nel salvataggio"
                        }
                        mostraDialogSalva.value = false
                    }
                ) { Text("Salva") }
            },
            dismissButton = {
                TextButton(onClick = { mostraDialogSalva.value = false }) { Text("Annulla") }
            }
        )
    }

    // The top bar shows the status, the accuracy, the GPS interval and, when a route is loaded,
    // its point count, above the session, file and reset buttons.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(8.dp)
            ) {
                Text(messaggioStato.value)
                precisioneMetri.value?.let { Text("Precisione: $it m") }
                Text("Intervallo GPS: ${intervalloGpsSecondiUi.value} s")
                if (tipoPercorsoCaricato.value != TipoPercorsoCaricato.NESSUNO) {
                    Text("Punti caricati: ${numeroPuntiPercorso.value}")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "Ferma" stops the service and clears gpsAttivo, which through the effect
                    // above also turns tracking off; registrazioneAttiva and the session folder
                    // stay as they are.
                    if (gpsAttivo.value) {
                        Button(
                            onClick = {
                                fermaRecorderService(context)
                                gpsAttivo.value = false
                                messaggioStato.value = "Sessione fermata"
                            }
                        ) { Text("Ferma") }
                    } else {
                        Button(onClick = { mostraDialogNuovaSessione.value = true }) { Text("Sessione") }
                    }
                    Button(
                        onClick = {
                            importaPercorso.launch(arrayOf("text/xml", "application/gpx+xml", "application/json", "text/plain", "*/*"))
                        }
                    ) { Text("Apri file") }
                    Button(onClick = { mostraDialogAzzera.value = true }) { Text("Azzera") }
                }
            }
        }
    ) { innerPadding ->
        RecorderContent(innerPadding) {
            // The map gets the loaded route points, not puntiSessione, together with the voice
            // notes and the current position.
            MapView(
                modifier = Modifier.fillMaxSize(),
                mapManager = mapManager,
                context = context,
                messaggioStato = messaggioStato,
                posizioneCorrente = posizioneCorrente.value,
                tracce = puntiCaricatiDaFile.value,
                audio = notePercorso,
            )
            Box(Modifier.align(alignment = androidx.compose.ui.Alignment.BottomStart)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button toggles recording: with no recorder it starts a note, otherwise
                    // it stops the running one, and the icon switches between Mic and Stop on the
                    // same test.
                    FloatingActionButton(
                        onClick = {
                            if (mediaRecorder.value == null) {
                                avviaRegistrazioneAudio(
                                    note = notePercorso,
                                    context = context,
                                    mediaRecorder = mediaRecorder,
                                    posizioneCorrente = posizioneCorrente,
                                    posizioneInizioAudio = posizioneInizioAudio,
                                    cartellaSessione = cartellaSessione,
                                    inizioAudioMs = inizioAudioMs,
                                    fileAudioCorrente = fileAudioCorrente,
                                    messaggio = messaggioStato
                                )
                            } else {
                                fermaRegistrazioneAudio(
                                    note = notePercorso,
                                    mapManager = mapManager,
                                    mediaRecorder = mediaRecorder,
                                    fileAudioCorrente = fileAudioCorrente,
                                    posizioneInizioAudio = posizioneInizioAudio,
                                    inizioAudioMs = inizioAudioMs,
                                    cartellaSessione = cartellaSessione,
                                    messaggio = messaggioStato
                                )
                            }
                        }) {
                        Icon(
                            imageVector = if (mediaRecorder.value == null) Icons.Default.Mic else Icons.Default.Stop,
                            "Nota audio"
                        )
                    }
                    // The save name is filled in with the session folder name, such as the ev_
                    // folder, or left empty when there is no session.
                    FloatingActionButton(
                        onClick = {
                            nomeSalvataggio.value = cartellaSessione.value?.name ?: ""
                            mostraDialogSalva.value = true
                        }) {
                        Icon(imageVector = Icons.Default.Save, "Salva sessione")
                    }
                }
            }
            Box(Modifier.align(alignment = androidx.compose.ui.Alignment.BottomEnd)) {
                FloatingActionButton(
                    onClick = {
                        mapManager.invertHillshadeAfterStyleApplied()
                    }) {
                    Icon(imageVector = Icons.Default.Terrain, "Invia dati")
                }
            }
        }
    }
}

/**
 * The folder of the hour under the app's files, for example "2026-12-16_05"; it is created when
 * missing.
 */
fun creaCartellaSessioneConOra(context: Context): File {
    val ora = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH"))
    val cartella = File(context.filesDir, ora)
    // mkdirs returns false when the folder already exists, and that result is ignored, so sessions
    // created with this function within the same hour share the folder.
    cartella.mkdirs()
    return cartella
}

/**
 * Fills the space Scaffold leaves and applies its inner padding, giving the content a BoxScope so
 * that children can use align, as the floating buttons in RecorderScreen do.
 */
@Composable
fun RecorderContent(innerPadding: PaddingValues, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        content = content
    )
}

/**
 * Reads track points from GPX text with a pull parser, passing over waypoints and other elements.
 * Each trkpt with a numeric lat and lon becomes a point, filled from its time, accuracy and
 * speed_android children; missing or unreadable values give timestamp 0, precision 0 and speed
 * null. A trkpt whose lat or lon is absent or not a number is dropped, so the result can be
 * shorter than the number of trkpt tags.
 */
fun parseGpx(contenuto: String): List<PuntoTraccia> {
    val punti = mutableListOf<PuntoTraccia>()
    // Parsers from the factory are not namespace aware by default, so tag names are compared as
    // written, and the GPX default namespace does not affect the match.
    val parser = XmlPullParserFactory.newInstance().newPullParser()
    parser.setInput(StringReader(contenuto))

    var evento = parser.eventType
    while (evento != XmlPullParser.END_DOCUMENT) {
        if (evento == XmlPullParser.START_TAG && parser.name == "trkpt") {
            val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
            val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()

            var velocita: Float? = null
            var precisione = 0f
            var timestamp = 0L

            // Legge i figli del trkpt fino al suo tag di chiusura
            var interno = parser.next()
            // The loop ends only at the end tag named trkpt; the end tags of time and the other
            // children do not match, so it goes on past them.
            while (interno != XmlPullParser.END_TAG || parser.name != "trkpt") {
                if (interno == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "time" -> {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which the parser.next() below steps past.
                            val testo = parser.nextText()
                            // Resetting before parsing means an unreadable time gives 0 even after
                            // an earlier valid time in the same point, so the last time child
                            // decides.
                            timestamp = 0L
                            try {
                                timestamp = Instant.parse(testo).toEpochMilli()
                            } catch (_: Exception) {
                            }
                        }
                        "speed_android" -> velocita = parser.nextText().toFloatOrNull()
                        "accuracy" -> precisione = parser.nextText().toFloatOrNull() ?: 0f
                    }
                }
                interno = parser.next()
            }

            if (lat != null && lon != null) {
                punti.add(PuntoTraccia(lat, lon, precisione, timestamp, velocita))
            }
        }
        evento = parser.next()
    }
    return punti
}

/**
 * Turns JSON written by creaAudioNotesJson back into notes. Entries that are not objects, or that
 * lack a numeric latitude or longitude, are skipped; a missing numero falls back to the position
 * plus one, so the third entry becomes 3. The file name is rebuilt from the number with nomeAudio,
 * and the stored file_audio is not read. Any exception, such as text that is not a JSON object,
 * gives an empty list and drops the notes read so far.
 */
fun parseAudioNotesJson(contenuto: String): List<NotaAudio> {
    val note = mutableListOf<NotaAudio>()
    return try {
        // A root without a "note" array gives an empty list straight away.
        val array = JSONObject(contenuto).optJSONArray("note") ?: return emptyList()
        for (i in 0 until array.length()) {
            val oggetto = array.optJSONObject(i) ?: continue
            val numero = oggetto.optInt("numero", i + 1)
            // NaN as the default marks a missing value, which the check below uses to skip the
            // entry.
            val latitudine = oggetto.optDouble("latitudine", Double.NaN)
            val longitudine = oggetto.optDouble("longitudine", Double.NaN)
            if (latitudine.isNaN() || longitudine.isNaN()) continue

            note.add(
                NotaAudio(
                    numero = numero,
                    latitudine = latitudine,
                    longitudine = longitudine,
                    precisioneMetri = oggetto.optDouble("precisione_m", 0.0).toFloat(),
                    timestampInizio = oggetto.optLong("timestamp_inizio", 0L),
                    timestampFine = oggetto.optLong("timestamp_fine", 0L),
                    nomeFileAudio = nomeAudio(numero)
                )
            )
        }
        note
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Writes the notes in the format parseAudioNotesJson reads: a root with the format name, version
 * 1, numero_note equal to the list size and the note array, indented by two spaces. For a note
 * numbered 2 with nomeBase "gita", nome is WPT002 and file_audio is gita_WPT002.m4a, matching the
 * GPX desc and the ZIP entry name for that audio.
 */
fun creaAudioNotesJson(note: List<NotaAudio>, nomeBase: String): String {
    val array = JSONArray()
    for (nota in note) {
        val fileAudio = "${nomeBase}_${nomeAudio(nota.numero)}"
        val oggetto = JSONObject()
        oggetto.put("numero", nota.numero)
        oggetto.put("nome", "WPT%03d".format(nota.numero))
        oggetto.put("latitudine", nota.latitudine)
        oggetto.put("longitudine", nota.longitudine)
        oggetto.put("precisione_m", nota.precisioneMetri)
        oggetto.put("timestamp_inizio", nota.timestampInizio)
        oggetto.put("timestamp_fine", nota.timestampFine)
        oggetto.put("file_audio", fileAudio)
        array.put(oggetto)
    }

    val radice = JSONObject()
    radice.put("formato", "RB Recorder Audio Notes")
    radice.put("versione", 1)
    radice.put("numero_note", note.size)
    radice.put("note", array)
    return radice.toString(2)
}

/**
 * Writes the session as a ZIP named nomeBase.zip into the shared Downloads collection through
 * MediaStore and returns whether that worked. The entries are nomeBase.gpx,
 * nomeBase_audio_notes.json and one nomeBase_WPTnnn.m4a per note, copied from that note's file in
 * cartellaSessione. On any failure, including a missing audio file, the inserted download is
 * deleted and false is returned.
 */
fun salvaSessioneZip(
    context: Context,
    cartellaSessione: File,
    nomeBase: String,
    contenutoGpx: String,
    contenutoJson: String,
    note: List<NotaAudio>
): Boolean {
    val valori = ContentValues()
    valori.put(MediaStore.MediaColumns.DISPLAY_NAME, "$nomeBase.zip")
    valori.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
    // RELATIVE_PATH places the file under the Downloads directory of shared storage;
    // MediaStore.Downloads and this column exist from Android 10 onward.
    valori.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)

    // A null from insert means no entry was created, so there is nothing to clean up.
    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valori) ?: return false

    return try {
        val output = context.contentResolver.openOutputStream(uri)
            ?: throw IOException("Impossibile creare lo ZIP")
        // use closes the ZIP stream, which writes the archive's central directory and closes the
        // provider's output stream.
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("$nomeBase.gpx"))
            zip.write(contenutoGpx.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            zip.putNextEntry(ZipEntry("${nomeBase}_audio_notes.json"))
            zip.write(contenutoJson.toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            for (nota in note) {
                val file = File(cartellaSessione, nota.nomeFileAudio)
                // A note whose file is missing aborts the whole ZIP rather than writing a GPX and
                // JSON that name an absent audio file.
                if (!file.exists()) {
                    throw IOException("Audio mancante: ${nota.nomeFileAudio}")
                }
                zip.putNextEntry(ZipEntry("${nomeBase}_${nomeAudio(nota.numero)}"))
                // The audio is copied byte for byte into the current entry, and use closes the
                // input file.
                FileInputStream(file).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        true
    } catch (_: Exception) {
        context.contentResolver.delete(uri, null, null)
        false
    }
}

/**
 * Replaces the target file with contenuto through a sibling file named after it with ".tmp"
 * appended, and returns true on success. The text is written to the temporary file first; then the
 * target is deleted and the temporary file is renamed over it, or copied over and deleted when the
 * rename fails. On an exception, the temporary file is removed and false is returned.
 */
fun salvaTestoAtomico(fileDestinazione: File, contenuto: String): Boolean {
    val temporaneo = File(fileDestinazione.parentFile, fileDestinazione.name + ".tmp")
    return try {
        temporaneo.writeText(contenuto, Charsets.UTF_8)
        if (fileDestinazione.exists()) {
            // File.renameTo does not replace an existing file on every platform, so the old target
            // is removed first.
            fileDestinazione.delete()
        }
        // renameTo reports failure by returning false rather than throwing, so the copy fallback
        // covers cases such as the two paths lying on different file systems.
        if (!temporaneo.renameTo(fileDestinazione)) {
            temporaneo.copyTo(fileDestinazione, overwrite = true)
            temporaneo.delete()
        }
        true
    } catch (_: Exception) {
        temporaneo.delete()
        false
    }
}

/**
 * Keeps fused location updates registered while attivo is true, and removes them when it turns
 * false or the composable leaves composition. Each result passes only its latest location to
 * onLocation, on the main thread.
 */
@Composable
fun GestioneGps(
    attivo: Boolean,
    intervalloSecondi: Int,
    onLocation: (Location) -> Unit
) {
    val context = LocalContext.current
    val fusedClient = remember { LocationServices.getFusedLocationProviderClient(context) }

    // The effect is keyed on attivo alone: a new intervalloSecondi is not applied while updates
    // are active, only after they are turned off and on again, and the callback keeps the
    // onLocation lambda from when it was registered. Both callers' lambdas read remembered
    // MutableState values, so they still see the current state.
    DisposableEffect(attivo) {
        if (!attivo) {
            onDispose { }
        } else {
            // The interval is converted to milliseconds, so the default of 2 s gives 2000 ms,
            // while updates may arrive as often as every 1000 ms.
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                intervalloSecondi * 1000L
            )
                .setMinUpdateIntervalMillis(1000L)
                .build()

            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    result.lastLocation?.let(onLocation)
                }
            }

            // The main looper delivers callbacks on the UI thread, which is where the onLocation
            // lambdas write Compose state.
            fusedClient.requestLocationUpdates(request, callback, Looper.getMainLooper())

            onDispose {
                fusedClient.removeLocationUpdates(callback)
            }
        }
    }
}

/**
 * Preview of RecorderScreen inside the app theme.
 */
@Preview(showBackground = true)
@Composable
fun RecorderScreenPreview() {
    RBRecorderTheme {
        RecorderScreen()
    }
}

/**
 * The session screen, joined from its pieces: RecorderScreenTopBar on top, RecorderScreenBody as
 * body, the dialogs of RiprendiSessioneButton, NuovaSessioneButton, ConfermaAzzeraButton and of
 * the save, and the effects.
 */
class MainActivity : ComponentActivity() {
    /**
     * Builds the session screen inside setContent. All its state is created with remember in this
     * composition, so it lasts as long as the composition and starts empty again when the activity
     * is recreated, for example on a configuration change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RBRecorderTheme {
                val context = LocalContext.current
                val mapManager = remember { MapManager() }
                val puntiTraccia = remember { mutableStateListOf<PuntoTraccia>() }
                val noteAudio = remember { mutableStateListOf<NotaAudio>() }
                val percorsoCaricato = remember { mutableStateOf<List<PuntoTraccia>?>(null) }
                val tipoPercorsoCaricato = remember { mutableStateOf(TipoPercorsoCaricato.NESSUNO) }
                val nomePercorsoCaricato = remember { mutableStateOf<String?>(null) }
                val contenutoPercorsoCaricato = remember { mutableStateOf<String?>(null) }
                val numeroPuntiPercorso = remember { mutableStateOf(0) }
                val sessioneRecuperabile = remember { mutableStateOf<File?>(null) }
                val cartellaSessione = remember { mutableStateOf<File?>(null) }
                val sessioneAttiva = remember { mutableStateOf(false) }
                val pausaAutomatica = remember { mutableStateOf(false) }
                val followAttivo = remember { mutableStateOf(false) }
                val usaOrtofoto = remember { mutableStateOf(false) }
                val primoCentraggioFatto = remember { mutableStateOf(false) }
                val gpsAutorizzato = remember { mutableStateOf(false) }
                val ultimaPosizione = remember { mutableStateOf<Location?>(null) }
                val precisioneGps = remember { mutableStateOf<Float?>(null) }
                val intervalloGpsSecondi = remember { mutableStateOf(2) }
                val messaggioStato = remember { mutableStateOf("Pronto") }
                val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
                val posizioneInizioAudio = remember { mutableStateOf<Location?>(null) }
                val timestampInizioAudio = remember { mutableStateOf(0L) }
                val fileAudioCorrente = remember { mutableStateOf<File?>(null) }
                val nomeFileSalvataggio = remember { mutableStateOf("") }
                val mostraDialogoSalva = remember { mutableStateOf(false) }
                val mostraDialogoSessioneIncompleta = remember { mutableStateOf(false) }
                val mostraDialogoConfermaAzzera = remember { mutableStateOf(false) }

                // Used by the start-up permission request: fine or coarse location enables the GPS
                // updates below.
                val gpsPermissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestMultiplePermissions()
                ) { risultati ->
                    gpsAutorizzato.value = risultati[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                            risultati[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                }

                // The session needs location, fine or coarse, and the microphone. Once granted,
                // the service records in the session folder and the map follows the position.
                val permissionLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestMultiplePermissions()
                ) { risultati ->
                    val gpsOk = risultati[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                            risultati[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                    // Location permission is recorded even when the microphone is refused, so the
                    // map keeps getting fixes.
                    if (gpsOk) gpsAutorizzato.value = true
                    // sessioneAttiva and followAttivo turn on only when both permissions are
                    // granted; avviaRecorderService still returns without starting the service
                    // when no session folder has been set.
                    if (gpsOk && risultati[Manifest.permission.RECORD_AUDIO] == true) {
                        sessioneAttiva.value = true
                        followAttivo.value = true
                        avviaRecorderService(context, cartellaSessione)
                    } else {
                        messaggioStato.value = "Servono posizione e microfono"
                    }
                }

                val percorsoLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.OpenDocument()
                ) { uri ->
                    caricaPercorso(
                        context, uri, contenutoPercorsoCaricato, nomePercorsoCaricato, tipoPercorsoCaricato,
                        percorsoCaricato, numeroPuntiPercorso, messaggioStato
                    )
                    // The map gets the parsed route, or an empty list for a JSON or invalid file.
                    mapManager.setLoadedTrack(percorsoCaricato.value)
                }

                // Runs once; recuperaSessione receives sessioneRecuperabile as the state to fill.
                LaunchedEffect(Unit) {
                    recuperaSessione(context, sessioneRecuperabile, messaggioStato)
                }
                // Keyed on Unit, so the effect built by GpsPermissionRequest runs once when this
                // composition starts.
                LaunchedEffect(Unit, GpsPermissionRequest(context, gpsPermissionLauncher, gpsAutorizzato))
                // Keyed on sessioneAttiva.value: each change cancels the running effect and
                // launches the one TrackRefreshLoop builds at that recomposition.
                LaunchedEffect(
                    sessioneAttiva.value,
                    TrackRefreshLoop(puntiTraccia, mapManager, sessioneAttiva, cartellaSessione, pausaAutomatica)
                )

                // The map is centred while following and on the first fix, zoomed only on the first.
                GestioneGps(
                    attivo = gpsAutorizzato.value,
                    intervalloSecondi = intervalloGpsSecondi.value,
                    onLocation = { posizione ->
                        ultimaPosizione.value = posizione
                        precisioneGps.value = posizione.accuracy
                        mapManager.updateCurrentLocation(
                            posizione,
                            followAttivo.value || !primoCentraggioFatto.value,
                            !primoCentraggioFatto.value
                        )
                        primoCentraggioFatto.value = true
                    }
                )

                // The top bar receives the shared state and the launchers, and its result is
                // invoked to draw the bar; the body gets the map, recording and save state and
                // draws inside the Scaffold padding.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        RecorderScreenTopBar(
                            percorsoLauncher, context, permissionLauncher, puntiTraccia, noteAudio,
                            sessioneRecuperabile, tipoPercorsoCaricato, sessioneAttiva,
                            mostraDialogoSessioneIncompleta, mostraDialogoConfermaAzzera, precisioneGps,
                            messaggioStato, numeroPuntiPercorso, intervalloGpsSecondi, cartellaSessione
                        )()
                    }
                ) { innerPadding ->
                    RecorderScreenBody(
                        mapManager, percorsoCaricato, followAttivo, usaOrtofoto, pausaAutomatica,
                        sessioneAttiva, ultimaPosizione, context, mediaRecorder, noteAudio,
                        posizioneInizioAudio, cartellaSessione, timestampInizioAudio, fileAudioCorrente,
                        messaggioStato, nomeFileSalvataggio, mostraDialogoSalva
                    ).Content(innerPadding)
                }

                // The confirm slot holds RiprendiSessioneButton and the dismiss slot
                // NuovaSessioneButton, both working on the same session folder, recovery and
                // status state.
                if (mostraDialogoSessioneIncompleta.value) {
                    AlertDialog(
                        onDismissRequest = { mostraDialogoSessioneIncompleta.value = false },
                        title = { Text("Sessione incompleta") },
                        text = { Text("Riprendere la registrazione o iniziare una nuova sessione?") },
                        confirmButton = {
                            RiprendiSessioneButton(
                                mapManager, permissionLauncher, puntiTraccia, noteAudio,
                                mostraDialogoSessioneIncompleta, sessioneRecuperabile, cartellaSessione,
                                messaggioStato
                            ).invoke()
                        },
                        dismissButton = {
                            NuovaSessioneButton(
                                context, mostraDialogoSessioneIncompleta, sessioneRecuperabile,
                                cartellaSessione, pausaAutomatica, followAttivo, primoCentraggioFatto,
                                messaggioStato
                            ).invoke()
                        }
                    )
                }

                // The confirm slot holds ConfermaAzzeraButton with every piece of session, route
                // and GPS state; the dismiss slot closes the dialog.
                if (mostraDialogoConfermaAzzera.value) {
                    AlertDialog(
                        onDismissRequest = { mostraDialogoConfermaAzzera.value = false },
                        title = { Text("Azzerare tutto?") },
                        text = { Text("Verranno cancellati traccia, note audio e percorso caricato.") },
                        confirmButton = {
                            ConfermaAzzeraButton(
                                context, mapManager, mostraDialogoConfermaAzzera, puntiTraccia, noteAudio,
                                mediaRecorder, fileAudioCorrente, posizioneInizioAudio, timestampInizioAudio,
                                cartellaSessione, messaggioStato, tipoPercorsoCaricato, nomePercorsoCaricato,
                                contenutoPercorsoCaricato, ultimaPosizione, precisioneGps, sessioneAttiva,
                                pausaAutomatica, followAttivo, primoCentraggioFatto, sessioneRecuperabile
                            ).invoke()
                        },
                        dismissButton = { ChiudiDialogoAzzeraButton(mostraDialogoConfermaAzzera) }
                    )
                }

                // The name field edits nomeFileSalvataggio, which SalvaSessioneButton receives
                // together with the session, route and GPS state.
                if (mostraDialogoSalva.value) {
                    AlertDialog(
                        onDismissRequest = { mostraDialogoSalva.value = false },
                        title = { Text("Salva sessione") },
                        text = { NomeFileSalvataggioField(nomeFileSalvataggio) },
                        confirmButton = {
                            SalvaSessioneButton(
                                context, mapManager, puntiTraccia, noteAudio, nomeFileSalvataggio,
                                cartellaSessione, messaggioStato, sessioneRecuperabile, tipoPercorsoCaricato,
                                nomePercorsoCaricato, contenutoPercorsoCaricato, percorsoCaricato,
                                numeroPuntiPercorso, ultimaPosizione, precisioneGps, followAttivo,
                                primoCentraggioFatto, sessioneAttiva, pausaAutomatica, mostraDialogoSalva
                            )
                        },
                        dismissButton = { ChiudiDialogoSalvaButton(mostraDialogoSalva) }
                    )
                }
            }
        }
    }
}
