/*
 * Runs RecorderService with no screen: Dispositivo has conSchermata false, location is granted
 * directly, and avviaRecorderService builds the start intent for folder RBRecorder_1. After each
 * position the tests read sessione.gpx and sessione_stato.txt, which the service rewrites as it
 * runs. They pin the auto-pause rule: slow positions are held back until a stop is confirmed, a
 * confirmed stop switches to PAUSA and drops them, and two fast positions in a row resume. Files
 * already in the folder are reloaded on start, and an unreadable GPX is kept rather than
 * overwritten.
 */
package com.nortatro.rbrecorder

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.location.LocationManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** RecorderService avviato e fermato con gli intent che manda la schermata. */
@RunWith(AndroidJUnit4::class)
class RecorderServiceTest {
    @get:Rule
    val regola = createEmptyComposeRule()
    private val dispositivo = Dispositivo(regola).apply { conSchermata = false }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fixed folder under filesDir; tests that need existing files write them before calling
     * avvia.
     */
    private val cartella = File(app.filesDir, "RBRecorder_1").apply { mkdirs() }

    private fun avvia(): RecorderService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        avviaRecorderService(app, mutableStateOf(cartella))
        // avviaServizio receives the intent that avviaRecorderService sent and returns the running
        // service.
        return dispositivo.avviaServizio(shadowOf(app).nextStartedService)
    }

    private fun latitudini() = parseGpx(File(cartella, "sessione.gpx").readText()).map { it.latitudine }
    private fun stato() = File(cartella, "sessione_stato.txt").readText()

    /** Fix a latitudini diverse, con la velocità data (null: nessuna velocità). */
    private fun fix(vararg latitudini: Double, velocita: Float?) {
        for (lat in latitudini) dispositivo.daiFix(lat, 9.0, precisione = 4f, velocita = velocita)
    }

    @Test
    fun registraIFixFaPausaDopo12SecondiFermiERiparteConDueFixVeloci() {
        val servizio = avvia()
        assertTrue(shadowOf(servizio).isLastForegroundNotificationAttached)

        fix(1.0, 2.0, velocita = 1.5f)
        assertEquals(listOf(1.0, 2.0), latitudini())
        assertEquals("ATTIVA", stato())
        val notifica = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        // Notification 1001 shows the last accuracy and the count of recorded points.
        assertEquals("GPS attivo · 4.0 m · 2 punti", notifica.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Six slow positions at 0.1 m/s do not yet make a stop. The seventh confirms it: the state
        // becomes PAUSA and none of the seven is written.
        fix(10.0, 10.1, 10.2, 10.3, 10.4, 10.5, velocita = 0.1f)
        assertEquals("ATTIVA", stato())
        fix(10.6, velocita = 0.1f)
        assertEquals("PAUSA", stato())
        assertEquals(listOf(1.0, 2.0), latitudini())

        // Two fast positions end the pause, and both are recorded.
        fix(3.0, 4.0, velocita = 1.5f)
        assertEquals("ATTIVA", stato())
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), latitudini())

        fermaRecorderService(app)
        // The stop intent is delivered by hand. The service stops itself and ignores later
        // positions.
        servizio.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(servizio).isStoppedBySelf)
        fix(5.0, velocita = 1.5f)
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), latitudini())
    }

    @Test
    fun soglieDellaPausaAutomatica() {
        avvia()
        // Una sosta non confermata restituisce i suoi punti, anche quelli senza velocità.
        fix(1.0, velocita = 1.5f)
        // Slow and speedless positions are held back. The fast 2.0 ends the pending stop, and all
        // of them are written in order.
        fix(1.1, 1.2, velocita = 0.1f)
        fix(1.3, velocita = null)
        fix(2.0, velocita = 1.5f)
        assertEquals(listOf(1.0, 1.1, 1.2, 1.3, 2.0), latitudini())

        // Tra le due soglie (0.15 e 0.25 m/s) non inizia né finisce una sosta.
        fix(2.1, velocita = 0.2f)
        fix(10.0, 10.1, 10.2, 10.3, 10.4, 10.5, 10.6, velocita = 0.1f)
        assertEquals("PAUSA", stato())
        fix(10.7, velocita = 0.2f)

        // In pausa: un fix senza velocità è scartato, uno lento azzera il conteggio dei veloci.
        fix(10.8, velocita = null)
        fix(10.9, velocita = 1.5f)
        fix(11.0, velocita = 0.1f)
        fix(3.0, velocita = 1.5f)
        assertEquals("PAUSA", stato())
        fix(4.0, velocita = 1.5f)
        assertEquals("ATTIVA", stato())
        assertEquals(listOf(1.0, 1.1, 1.2, 1.3, 2.0, 2.1, 3.0, 4.0), latitudini())
    }

    @Test
    fun avviaRicaricaTracciaENoteGiaSalvate() {
        val nota = NotaAudio(1, 1.5, 9.0, 4f, 1_000L, 6_000L, "WPT001.m4a")
        File(cartella, "sessione.gpx").writeText(
            creaGpx(listOf(PuntoTraccia(1.0, 9.0, 4f, 0L, 1.5f)), listOf(nota), "sessione")
        )
        // The note file is written too, so that the service reloads the note along with the track.
        File(cartella, "sessione_audio_notes.json").writeText(creaAudioNotesJson(listOf(nota), "sessione"))
        avvia()
        fix(2.0, velocita = 1.5f)

        assertEquals(listOf(1.0, 2.0), latitudini())
        // The reloaded note is written back as a waypoint with the session prefix.
        assertTrue(File(cartella, "sessione.gpx").readText().contains("<desc>sessione_WPT001.m4a</desc>"))
    }

    @Test
    fun unGpxIlleggibileNonVieneSovrascritto() {
        // Cutting the last 20 characters makes the saved GPX unreadable.
        val rotto = creaGpx(listOf(PuntoTraccia(1.0, 9.0, 4f, 0L, 1.5f)), emptyList(), "sessione").dropLast(20)
        File(cartella, "sessione.gpx").writeText(rotto)
        avvia()
        fix(2.0, velocita = 1.5f)
        // The track restarts from 2.0 alone, while some file in the folder still holds the broken
        // content unchanged.
        assertEquals(listOf(2.0), latitudini())
        assertTrue(cartella.listFiles()!!.any { it.readText() == rotto })
    }

    @Test
    fun riavviatoDalSistemaDopoLaChiusuraContinuaNellaStessaCartella() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        avviaRecorderService(app, mutableStateOf(cartella))
        val intent = shadowOf(app).nextStartedService
        // The return mode of the first start decides below whether the intent comes back.
        val modo = Robolectric.buildService(RecorderService::class.java).create().get().onStartCommand(intent, 0, 1)
        fix(1.0, velocita = 1.5f)

        // Il sistema chiude il processo, e i suoi callback, poi riavvia il servizio come questo ha chiesto.
        val locationManager = app.getSystemService(LocationManager::class.java)
        // Removing every registered location listener mimics the process being killed along with
        // its callbacks.
        shadowOf(locationManager).locationUpdateListeners.forEach(locationManager::removeUpdates)
        // The intent is redelivered only if the first start returned START_REDELIVER_INTENT;
        // otherwise null is passed.
        val riavvio = intent.takeIf { modo == Service.START_REDELIVER_INTENT }
        Robolectric.buildService(RecorderService::class.java).create().get().onStartCommand(riavvio, Service.START_FLAG_REDELIVERY, 2)
        fix(2.0, velocita = 1.5f)
        // The new instance continues in the same file, with 1.0 from before the restart and 2.0
        // after it.
        assertEquals(listOf(1.0, 2.0), latitudini())
    }
}
