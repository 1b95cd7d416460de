/*
 * Drives the app under Robolectric as the device and system would. Its helpers start screens,
 * answer permission requests, feed GPS positions, drag the map, return picked documents and read
 * back saved ZIPs. Most wait for the compose rule to go idle before returning, so the caller sees
 * the settled UI. Positions advance both the shadow system clock and their own timestamps by two
 * seconds each. MicrofonoDelDispositivo is a shadow that makes MediaRecorder.prepare create its
 * output file, so a missing folder makes it throw.
 */
package com.nortatro.rbrecorder

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.zip.ZipInputStream
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock

/**
 * Fa sotto Robolectric la parte del dispositivo e del sistema: avvia le schermate, risponde alle
 * richieste di permesso, dà i fix GPS al provider e restituisce il file scelto nel selettore.
 */
class Dispositivo(private val regola: ComposeTestRule) {
    /** Senza schermate (il servizio da solo) basta svuotare la coda del thread principale. */
    var conSchermata = true

    /** L'ora dell'ultimo fix: ogni fix arriva due secondi dopo il precedente. */
    private var ora = System.currentTimeMillis()

    /**
     * setup() takes the activity through create, start and resume to visible. The rule then waits
     * until its first composition is done.
     */
    fun avviaApp(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { regola.waitForIdle() }

    /** Mostra l'anteprima in un'attività, come fa lo strumento di anteprima. */
    fun avviaAnteprima(): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            // A plain ComponentActivity shows only the preview composable, without anything
            // MainActivity itself sets up.
            setContent { RecorderScreenPreview() }
            regola.waitForIdle()
        }

    /** Risponde all'ultima richiesta di permessi come il sistema, concedendo o negando tutto. */
    fun rispondiPermessi(activity: Activity, concessi: Boolean): List<String> {
        // This relies on a permission request having been made; the shadow keeps only the latest
        // one.
        val richiesta = shadowOf(activity).lastRequestedPermission
        val permessi = richiesta.requestedPermissions
        // Granting or denying on the shadow application makes later permission checks in the app
        // see the same answer.
        if (concessi) shadowOf(activity.application).grantPermissions(*permessi)
        else shadowOf(activity.application).denyPermissions(*permessi)
        val esito = if (concessi) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Uses the framework's extra keys for the permission names and results, giving every
        // permission the same result. For example, three granted permissions give results of 0, 0
        // and 0.
        val dati = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permessi)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permessi.size) { esito })
        // This who value sends the result down the path the framework uses for permission answers.
        // It reaches the launcher registered under the recorded request code.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", richiesta.requestCode, Activity.RESULT_OK, dati
        )
        regola.waitForIdle()
        // The requested names are returned so a test can check which permissions the screen asked
        // for.
        return permessi.toList()
    }

    /** Due secondi dopo il fix precedente, un fix del provider GPS. */
    fun daiFix(lat: Double, lon: Double, precisione: Float = 4f, velocita: Float? = null): Location {
        // The shadow clock moves first, so elapsedRealtimeNanos below matches the two-second step.
        // For example, from ora = 1000, the next positions are stamped 3000 and 5000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = precisione
            ora += 2_000
            time = ora
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // Speed is set only when given; otherwise the Location carries no speed.
            velocita?.let { speed = it }
        }
        val locationManager = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(LocationManager::class.java)
        // The shadow LocationManager delivers the position to the listeners registered with it.
        shadowOf(locationManager).simulateLocation(fix)
        // Without a screen there is no composition to wait on, so only the main looper's queue is
        // drained.
        if (conSchermata) regola.waitForIdle() else shadowOf(Looper.getMainLooper()).idle()
        return fix
    }

    private fun vistaMappa(activity: Activity): MapView {
        // Depth-first search from the decor view that returns the first MapView found; the !!
        // below throws if the screen has none.
        fun cerca(vista: View): MapView? = vista as? MapView
            ?: (vista as? ViewGroup)?.children?.firstNotNullOfOrNull { cerca(it) }
        return cerca(activity.window.decorView)!!
    }

    /** La mappa dietro la MapView della schermata, quando è pronta. */
    fun mappa(activity: Activity): MapLibreMap {
        var mappa: MapLibreMap? = null
        // The callback may run only after queued work, so the rule is idled before the map is
        // read; the !! fails if it never ran.
        vistaMappa(activity).getMapAsync { mappa = it }
        regola.waitForIdle()
        return mappa!!
    }

    /** Un dito che trascina la mappa. */
    fun trascinaMappa(activity: Activity) {
        val vista = vistaMappa(activity)
        // A 60-pixel horizontal drag at y = 100: down at x = 100, move to 160, up at 160, all
        // sharing time 0.
        for ((azione, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f)) {
            vista.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, azione, x, 100f, 0))
        }
        regola.waitForIdle()
    }

    /**
     * Requires the style to be loaded. Gives null when no source has the id sorgente.
     */
    fun features(activity: Activity, sorgente: String): List<Feature>? =
        mappa(activity).style!!.getSourceAs<GeoJsonSource>(sorgente)?.features

    /**
     * Posizione concessa, un fix, First step e i permessi della sessione concessi: restituisce
     * l'intent con cui la schermata ha avviato RecorderService.
     */
    fun avviaSessione(activity: Activity): Intent {
        // Answers the location request made at launch, then supplies one position before First
        // step is tapped.
        rispondiPermessi(activity, concessi = true)
        daiFix(45.0, 9.0)
        regola.onNodeWithText("First step").performClick()
        // This second answer covers the location, audio and, from API 33, notification permissions
        // that First step requests.
        rispondiPermessi(activity, concessi = true)
        // Takes the next started service intent off the shadow's queue, so a second call returns
        // the one after it.
        return shadowOf(activity.application).nextStartedService
    }

    /** Avvia il servizio come Android, con l'intent ricevuto. */
    fun avviaServizio(intent: Intent): RecorderService =
        Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1).get()

    /** Tiene premuto REGISTRA e lo rilascia subito: la nota si chiude dopo 5 secondi. */
    fun registraNota() {
        regola.onNodeWithText("REGISTRA").performTouchInput { down(center) }
        regola.onNodeWithText("REGISTRA").performTouchInput { up() }
        // The mock clock moves 5500 ms, half a second past the five seconds after which the note
        // closes.
        regola.mainClock.advanceTimeBy(5_500)
    }

    /** Restituisce al selettore di file aperto un documento [nome]; senza contenuto non si legge. */
    fun scegliFile(activity: Activity, nome: String, contenuto: String?) {
        // The authority only has to match the cursor and stream registered below; no provider is
        // involved.
        val uri = Uri.parse("content://documenti/$nome")
        val resolver = shadowOf(activity.contentResolver)
        contenuto?.let { resolver.registerInputStream(uri, it.byteInputStream()) }
        // The cursor answers only DISPLAY_NAME, at column 0. Every getString returns nome, and
        // moveToFirst always succeeds.
        resolver.setCursor(uri, object : BaseCursor() {
            override fun getColumnIndex(columnName: String) = if (columnName == OpenableColumns.DISPLAY_NAME) 0 else -1
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = nome
            override fun close() {}
        })
        // The pending picker request is answered with RESULT_OK and the document URI, as the
        // system picker would.
        val richiesta = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(uri))
        regola.waitForIdle()
    }

    /** Una sessione non salvata di una volta precedente: due punti e una nota. */
    fun sessioneIncompleta(): File {
        val filesDir = ApplicationProvider.getApplicationContext<Context>().filesDir
        // The folder name follows the RBRecorder_ plus milliseconds pattern that First step uses,
        // here with 1000.
        val cartella = File(filesDir, "RBRecorder_1000").apply { mkdirs() }
        val punti = listOf(PuntoTraccia(45.0, 9.0, 4f, 1_000L, 2f), PuntoTraccia(45.001, 9.0, 4f, 3_000L, 2f))
        // The note runs from 2000 to 7000 ms and lies halfway, in latitude, between the two points
        // stamped 1000 and 3000.
        val note = listOf(NotaAudio(1, 45.0005, 9.0, 4f, 2_000L, 7_000L, "WPT001.m4a"))
        File(cartella, "sessione.gpx").writeText(creaGpx(punti, note, "sessione"))
        File(cartella, "sessione_audio_notes.json").writeText(creaAudioNotesJson(note, "sessione"))
        return cartella
    }

    /** Le voci dello ZIP [nome] salvato in Download, o null se non c'è. */
    fun zipInDownload(nome: String): Map<String, String>? {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        // A single row is looked up by display name. The return null inside use leaves the
        // function when the file is missing.
        val id = resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(nome), null
        )!!.use { if (it.moveToFirst()) it.getLong(0) else return null }
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
        // Each entry is read whole as UTF-8 text; if two entries share a name, the later one wins.
        return ZipInputStream(resolver.openInputStream(uri)).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
    }

    /** I testi mostrati, finestre di dialogo comprese. */
    fun testi(): List<String> =
        regola.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { nodo -> nodo.config[SemanticsProperties.Text].map { it.text } }
}

/** Il microfono come sul dispositivo: prepare() apre il file d'uscita, e senza la sua cartella fallisce. */
@Implements(MediaRecorder::class)
class MicrofonoDelDispositivo : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        // Opening in rw mode creates an empty file, or throws when its folder is missing, before
        // the normal shadow preparation runs.
        RandomAccessFile(outputPath, "rw").close()
        super.prepare()
    }
}
