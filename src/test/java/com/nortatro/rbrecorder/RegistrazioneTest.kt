/*
 * Drives the app under Robolectric through the Compose rule and the Dispositivo helper, which
 * feeds GPS fixes, permission answers and voice notes. Each test opens a session from the screen
 * with sessione(), then checks three things: the texts on screen, the files the session writes in
 * its folder, and what the map stubs hold in their GeoJSON sources and style layers. The main
 * clock is moved by hand, so the two-second screen refresh and the five-second minimum recording
 * are crossed at chosen moments. Saving and resetting must both stop the service, delete the
 * session folder and bring the screen back to its ready state.
 */
package com.nortatro.rbrecorder

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.LineString
import org.robolectric.Shadows.shadowOf

/** Traccia dal vivo, note vocali, salvataggio e azzeramento della schermata di sessione. */
@RunWith(AndroidJUnit4::class)
class RegistrazioneTest {
    /**
     * createEmptyComposeRule launches no activity of its own; the activity comes from
     * Dispositivo.avviaApp through the lazy property below.
     */
    @get:Rule
    val regola = createEmptyComposeRule()
    private val dispositivo = Dispositivo(regola)
    /**
     * JUnit makes a new instance for each test, so each test launches the app once, the first time
     * activity is read.
     */
    private val activity by lazy { dispositivo.avviaApp() }

    /** Sessione avviata dalla schermata: restituisce la sua cartella. */
    private fun sessione(conServizio: Boolean = false): File {
        val intent = dispositivo.avviaSessione(activity)
        // The service is started only on request, with the same intent the screen produced; the
        // tests that count recorded track points ask for it.
        if (conServizio) dispositivo.avviaServizio(intent)
        // The folder travels as a string extra of the start intent; the !! fails the test at once
        // if that extra is missing.
        return File(intent.getStringExtra(RecorderService.EXTRA_CARTELLA_SESSIONE)!!)
    }

    private fun fixVeloci(vararg latitudini: Double) {
        for (lat in latitudini) dispositivo.daiFix(lat, 9.0, velocita = 1.5f)
        // Two seconds lets the screen's periodic reload run once, so the fixes above reach the
        // counters and the track source.
        regola.mainClock.advanceTimeBy(2_000)
    }

    @Test
    fun laSchermataRicaricaLaTracciaELaPausaOgniDueSecondi() {
        sessione(conServizio = true)
        fixVeloci(45.001, 45.002)
        regola.onNodeWithText("Punti: 2").assertExists()
        val linea = dispositivo.features(activity, "traccia-registrata-source")!!.single().geometry() as LineString
        assertEquals(2, linea.coordinates().size)

        // Seven fixes on the same spot at 0.1, against 1.5 for the moving ones, are what bring on
        // the automatic pause.
        repeat(7) { dispositivo.daiFix(45.002, 9.0, velocita = 0.1f) }
        regola.mainClock.advanceTimeBy(2_000)
        regola.onNodeWithText("PAUSA AUTOMATICA").assertExists()
        fixVeloci(45.003, 45.004)
        regola.onNodeWithText("PAUSA AUTOMATICA").assertDoesNotExist()
        // 2 moving fixes, then 7 slow ones, then 2 moving ones give 4 points, so the fixes taken
        // during the pause are not counted.
        regola.onNodeWithText("Punti: 4").assertExists()
    }

    @Test
    fun registraTenutoPremutoDuraAlmenoCinqueSecondiELaNotaStaDoveIniziata() {
        val cartella = sessione()
        regola.onNodeWithText("REGISTRA").performTouchInput { down(center) }
        regola.onNodeWithText("Registrazione audio...").assertExists()
        // This fix arrives while the button is still held, so it must not move the note.
        dispositivo.daiFix(45.01, 9.01)
        regola.onNodeWithText("REGISTRA").performTouchInput { up() }
        // 4 000 ms after release is still under the five-second minimum, so recording goes on; the
        // next 1 500 ms bring the total to 5 500 and the note is saved.
        regola.mainClock.advanceTimeBy(4_000)
        regola.onNodeWithText("Registrazione audio...").assertExists()
        regola.mainClock.advanceTimeBy(1_500)

        regola.onNodeWithText("Nota audio salvata").assertExists()
        regola.onNodeWithText("Note audio: 1").assertExists()
        val nota = parseAudioNotesJson(File(cartella, "sessione_audio_notes.json").readText()).single()
        // The note keeps 45.0, 9.0 rather than the 45.01, 9.01 fix received during the hold.
        assertEquals(listOf(1, 45.0, 9.0), listOf(nota.numero, nota.latitudine, nota.longitudine))
        assertEquals("WPT001.m4a", nota.nomeFileAudio)
        val waypoint = dispositivo.features(activity, "wpt-vocali-source")!!.single()
        assertEquals(1, waypoint.getNumberProperty("numero").toInt())
    }

    @Test
    fun registraSoloConSessioneEPosizioneAncheConcessaDallaSessione() {
        dispositivo.rispondiPermessi(activity, concessi = false)
        // Location permission was refused at launch, so this attempt has no position to use.
        dispositivo.registraNota()
        regola.onNodeWithText("First step").performClick()
        dispositivo.rispondiPermessi(activity, concessi = true)
        regola.onNodeWithText("Modalità: nuova traccia").assertExists()
        // A session is open now, but no fix has come yet, so the count must still stay at 0.
        dispositivo.registraNota()

        regola.onNodeWithText("Pronto").assertExists()
        regola.onNodeWithText("Note audio: 0").assertExists()

        // La posizione negata all'avvio e concessa con la sessione fa arrivare i fix.
        dispositivo.daiFix(45.0, 9.0, precisione = 6f)
        regola.onNodeWithText("GPS: 6.0 m").assertExists()
        // With both a session and a fix, the note is finally recorded.
        dispositivo.registraNota()
        regola.onNodeWithText("Note audio: 1").assertExists()
    }

    @Test
    fun salvaSessioneScriveLoZipInDownloadEAzzeraLaSchermata() {
        val cartella = sessione(conServizio = true)
        fixVeloci(45.001, 45.002)
        dispositivo.registraNota()
        // Il microfono di Robolectric non scrive il file: lo scrive il test, come il dispositivo.
        File(cartella, "WPT001.m4a").writeText("audio")

        regola.onNodeWithText("SALVA SESSIONE").performClick()
        val proposto = regola.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText]
        // Only the shape of the suggested name is checked, because its digits come from the clock.
        assertTrue(proposto.text.matches(Regex("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}")))
        // The spaces and the .zip ending are typed on purpose: the file is still giro.zip and its
        // entries start with giro, so the name is trimmed and the extension is not doubled.
        regola.onNode(hasSetTextAction()).performTextReplacement(" giro.zip ")
        regola.onNodeWithText("Conferma").performClick()

        regola.onNodeWithText("Sessione salvata: giro.zip").assertExists()
        val zip = dispositivo.zipInDownload("giro.zip")!!
        assertEquals(listOf("giro.gpx", "giro_audio_notes.json", "giro_WPT001.m4a"), zip.keys.toList())
        val gpx = zip.getValue("giro.gpx")
        // The index must be at least 0 and below the first <trkpt, so the waypoint has to exist
        // and come before the track points.
        assertTrue(gpx.indexOf("<wpt") in 0 until gpx.indexOf("<trkpt"))
        // Two track points, one for each moving fix given above.
        assertEquals(2, parseGpx(gpx).size)
        assertEquals("audio", zip["giro_WPT001.m4a"])

        assertEquals(RecorderService.AZIONE_FERMA, shadowOf(activity.application).nextStartedService.action)
        assertFalse(cartella.exists())
        regola.onNodeWithText("Punti: 0").assertExists()
        regola.onNodeWithText("Modalità: pronta").assertExists()
        regola.onNodeWithText("SALVA SESSIONE").assertIsNotEnabled()
    }

    @Test
    fun salvareMentreLaNotaAttendeICinqueSecondiLaChiudeERegistraRestaLibero() {
        sessione()
        // Pressing and releasing at once leaves the note waiting for its five-second minimum, and
        // the clock is not moved to end that wait.
        regola.onNodeWithText("REGISTRA").performTouchInput { down(center); up() }
        regola.onNodeWithText("SALVA SESSIONE").performClick()
        regola.onNodeWithText("Conferma").performClick()
        regola.onNodeWithText("First step").performClick()
        dispositivo.rispondiPermessi(activity, concessi = true)
        dispositivo.daiFix(45.0, 9.0)
        // If the pending note still held the recorder, this note would not be saved and the count
        // would stay at 0.
        dispositivo.registraNota()
        regola.onNodeWithText("Note audio: 1").assertExists()
    }

    @Test
    fun salvaSenzaAudioLasciaApertoIlDialogoEChiudiNonToccaNulla() {
        val cartella = sessione()
        // The note is in the session, but unlike the save test no WPT001.m4a is written, so
        // building the ZIP fails.
        dispositivo.registraNota()
        regola.onNodeWithText("SALVA SESSIONE").performClick()
        regola.onNode(hasSetTextAction()).performTextReplacement("giro")
        regola.onNodeWithText("Conferma").performClick()

        regola.onNodeWithText("Errore nella creazione dello ZIP").assertExists()
        assertNull(dispositivo.zipInDownload("giro.zip"))
        regola.onNodeWithText("Chiudi").performClick()
        regola.onNodeWithText("Conferma").assertDoesNotExist()
        // Closing the error leaves the folder and the note in place, ready for another try.
        assertTrue(cartella.exists())
        regola.onNodeWithText("Note audio: 1").assertExists()
    }

    @Test
    fun azzeraChiedeConfermaECancellaTutto() {
        val cartella = sessione()
        dispositivo.registraNota()
        regola.onNodeWithText("Azzera").performClick()
        regola.onNodeWithText("No").performClick()
        // Answering No must keep everything: the prompt is gone and the note is still counted.
        regola.onNodeWithText("Cancella tutto").assertDoesNotExist()
        regola.onNodeWithText("Note audio: 1").assertExists()

        regola.onNodeWithText("Azzera").performClick()
        regola.onNodeWithText("Cancella tutto").performClick()
        regola.onNodeWithText("Azzerato").assertExists()
        regola.onNodeWithText("Note audio: 0").assertExists()
        regola.onNodeWithText("Modalità: pronta").assertExists()
        regola.onNodeWithText("Carica percorso").assertExists()
        assertFalse(cartella.exists())
        assertEquals(RecorderService.AZIONE_FERMA, shadowOf(activity.application).nextStartedService.action)
        // The waypoint layer is removed from the map style, not just emptied.
        assertNull(dispositivo.mappa(activity).style!!.getLayer("wpt-vocali-layer"))
    }
}
