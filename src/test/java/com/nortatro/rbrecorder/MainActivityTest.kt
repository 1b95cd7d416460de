/*
 * Drives MainActivity on Robolectric through the Dispositivo helper: it launches the app, answers
 * permission requests, feeds positions and reads map sources or the started service intent. At
 * startup the app must ask for fine and coarse location. First step creates a session folder under
 * filesDir and, once permissions are granted, sends AZIONE_AVVIA to RecorderService. An incomplete
 * session on disk keeps First step disabled until it is resumed or discarded. Each test launches
 * its own activity, so state carries over only through files written by sessioneIncompleta.
 */
package com.nortatro.rbrecorder

import android.Manifest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Point
import org.robolectric.Shadows.shadowOf

/** Avvio, First step e sessione incompleta della schermata di sessione. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val regola = createEmptyComposeRule()
    /**
     * Built on the compose rule; every launch, permission answer and position in these tests goes
     * through it.
     */
    private val dispositivo = Dispositivo(regola)

    @Test
    fun avvioChiedeLaPosizioneEOgniFixMuoveIlSegnaposto() {
        val activity = dispositivo.avviaApp()
        for (testo in listOf("Pronto", "GPS: -- m", "Modalità: pronta", "Punti: 0", "Note audio: 0",
            "Carica percorso", "First step", "REGISTRA", "SALVA SESSIONE")) {
            regola.onNodeWithText(testo).assertExists()
        }
        // rispondiPermessi answers the pending request and returns the permissions the activity
        // asked for. At startup these are only the two location permissions.
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            dispositivo.rispondiPermessi(activity, concessi = true)
        )

        dispositivo.daiFix(45.0, 9.0, precisione = 5f)
        regola.onNodeWithText("GPS: 5.0 m").assertExists()
        dispositivo.daiFix(45.001, 9.002, precisione = 3.2f)
        regola.onNodeWithText("GPS: 3.2 m").assertExists()

        // The current-position source holds exactly one point, and it moves to the latest position
        // instead of gaining a feature per update.
        val segnaposto = dispositivo.features(activity, "posizione-attuale-source")!!.single().geometry() as Point
        assertEquals(45.001, segnaposto.latitude(), 1e-9)
        assertEquals(9.002, segnaposto.longitude(), 1e-9)
        // Centrata e zoomata solo sul primo fix: senza sessione la mappa non segue.
        val camera = dispositivo.mappa(activity).cameraPosition
        // The camera stays on the first position, 45.0, 9.0, even though the second moved to
        // 45.001, 9.002.
        assertEquals(LatLng(45.0, 9.0), camera.target)
        assertEquals(18.0, camera.zoom, 0.0)
    }

    @Test
    fun firstStepCreaLaCartellaEConIPermessiAvviaIlServizio() {
        val activity = dispositivo.avviaApp()
        // The returned intent is the one delivered to RecorderService, and its extra carries the
        // new folder path.
        val intent = dispositivo.avviaSessione(activity)

        assertEquals(RecorderService.AZIONE_AVVIA, intent.action)
        val cartella = File(intent.getStringExtra(RecorderService.EXTRA_CARTELLA_SESSIONE)!!)
        assertEquals(activity.filesDir, cartella.parentFile)
        // The folder name is RBRecorder_ followed by digits only.
        assertTrue(cartella.isDirectory && cartella.name.matches(Regex("RBRecorder_\\d+")))
        regola.onNodeWithText("Modalità: nuova traccia").assertExists()
        regola.onNodeWithText("Azzera").assertExists()
    }

    @Test
    fun firstStepSenzaPermessiNonAvviaLaSessione() {
        val activity = dispositivo.avviaApp()
        // The startup location request is granted first, so the denial below applies only to the
        // First step request.
        dispositivo.rispondiPermessi(activity, concessi = true)
        regola.onNodeWithText("First step").performClick()
        val chiesti = dispositivo.rispondiPermessi(activity, concessi = false)

        // That request includes the microphone as well as fine location. Denying it leaves the
        // mode at pronta and starts no service.
        assertTrue(chiesti.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)))
        regola.onNodeWithText("Servono posizione e microfono").assertExists()
        regola.onNodeWithText("Modalità: pronta").assertExists()
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun riprendiRicaricaLaSessioneIncompletaEContinuaNellaStessaCartella() {
        val cartella = dispositivo.sessioneIncompleta()
        val activity = dispositivo.avviaApp()
        dispositivo.rispondiPermessi(activity, concessi = true)
        regola.onNodeWithText("Sessione incompleta trovata").assertExists()
        // While an incomplete session is pending, First step is disabled.
        regola.onNodeWithText("First step").assertIsNotEnabled()

        regola.onNodeWithText("Riprendi").performClick()
        // Two nodes share the text Riprendi. The first click opens a dialog, and this one targets
        // the button inside that dialog.
        regola.onNode(hasText("Riprendi") and hasAnyAncestor(isDialog())).performClick()
        regola.onNodeWithText("Sessione ripresa: 2 punti").assertExists()
        regola.onNodeWithText("Punti: 2").assertExists()
        regola.onNodeWithText("Note audio: 1").assertExists()
        // The single saved note is drawn as one feature on the voice waypoint source.
        assertEquals(1, dispositivo.features(activity, "wpt-vocali-source")!!.size)

        // Resuming asks for permissions again. Granting them starts the service on the existing
        // folder path instead of a new one.
        dispositivo.rispondiPermessi(activity, concessi = true)
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(cartella.absolutePath, intent.getStringExtra(RecorderService.EXTRA_CARTELLA_SESSIONE))
        regola.onNodeWithText("Modalità: nuova traccia").assertExists()
    }

    @Test
    fun unaSessioneIncompletaIlleggibileNonSiRiprendeENuovaSessioneLaElimina() {
        val cartella = dispositivo.sessioneIncompleta()
        // Dropping the last 20 characters truncates the GPX so it can no longer be parsed.
        File(cartella, "sessione.gpx").apply { writeText(readText().dropLast(20)) }
        dispositivo.avviaApp()
        regola.onNodeWithText("Riprendi").performClick()
        regola.onNode(hasText("Riprendi") and hasAnyAncestor(isDialog())).performClick()
        regola.onNodeWithText("Errore nel recupero della sessione").assertExists()

        regola.onNodeWithText("Riprendi").performClick()
        // After a failed resume, Nuova sessione deletes the whole incomplete folder and returns to
        // the ready state with route loading available.
        regola.onNodeWithText("Nuova sessione").performClick()

        assertFalse(cartella.exists())
        regola.onNodeWithText("Pronto per nuova sessione").assertExists()
        regola.onNodeWithText("Carica percorso").assertExists()
    }
}
