/*
 * Exercises the older RecorderScreen layout, hosted in an activity that shows
 * RecorderScreenPreview. Sessions are created from the Sessione menu with Nuovo percorso, which
 * makes one timestamped folder inside the directory returned by creaCartellaSessioneConOra. Avvia
 * then asks for permissions and starts RecorderService on that folder, and Ferma sends
 * AZIONE_FERMA. Icon buttons are reached by content description through tocca. Results are read
 * back from session files, service intents, MapLibre sources and layers, and the zip that Salva
 * sessione writes to Download.
 */
package com.nortatro.rbrecorder

import android.app.Activity
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Il layout precedente, RecorderScreen(), mostrato da RecorderScreenPreview in un'attività. */
@RunWith(AndroidJUnit4::class)
class RecorderScreenTest {
    @get:Rule
    val regola = createEmptyComposeRule()
    private val dispositivo = Dispositivo(regola)
    private lateinit var activity: Activity

    /** Anteprima mostrata, posizione concessa e un primo fix. */
    private fun avvia() {
        activity = dispositivo.avviaAnteprima()
        dispositivo.rispondiPermessi(activity, concessi = true)
        // The accuracy of 4.2 is the value the status line must show.
        dispositivo.daiFix(45.0, 9.0, precisione = 4.2f)
    }

    private fun nuovoPercorso(): File {
        regola.onNodeWithText("Sessione").performClick()
        regola.onNodeWithText("Nuovo percorso").performClick()
        regola.onNodeWithText("Nuovo percorso creato").assertExists()
        // Assumes the parent directory holds only the folder just created; single() throws
        // otherwise.
        return creaCartellaSessioneConOra(activity).listFiles()!!.single()
    }

    private fun tocca(descrizione: String) = regola.onNodeWithContentDescription(descrizione).performClick()

    @Test
    fun avvioSegnalaLaSessioneIncompletaEMostraLaPrecisione() {
        dispositivo.sessioneIncompleta()
        avvia()
        regola.onNodeWithText("Sessione incompleta trovata").assertExists()
        regola.onNodeWithText("Precisione: 4.2 m").assertExists()
        val segnaposto = dispositivo.features(activity, "posizione-attuale-source")!!.single().geometry() as Point
        assertEquals(listOf(45.0, 9.0), listOf(segnaposto.latitude(), segnaposto.longitude()))
    }

    @Test
    fun nuovoPercorsoAvviaEFermaConLaPosizioneConcessaDallaSessione() {
        activity = dispositivo.avviaAnteprima()
        // Startup location is denied, yet the folder can still be created. The Avvia request below
        // is the one that grants it.
        dispositivo.rispondiPermessi(activity, concessi = false)
        val cartella = nuovoPercorso()
        // The name is ev_ followed by a date, T, digits and dashes, and it ends in Z.
        assertTrue(cartella.name.matches(Regex("ev_\\d{4}-\\d{2}-\\d{2}T[\\d-]+Z")))

        regola.onNodeWithText("Sessione").performClick()
        regola.onNodeWithText("Avvia").performClick()
        dispositivo.rispondiPermessi(activity, concessi = true)
        regola.onNodeWithText("Sessione attiva").assertExists()
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(RecorderService.AZIONE_AVVIA, intent.action)
        assertEquals(cartella.absolutePath, intent.getStringExtra(RecorderService.EXTRA_CARTELLA_SESSIONE))
        dispositivo.daiFix(45.0, 9.0, precisione = 5.5f)
        regola.onNodeWithText("Precisione: 5.5 m").assertExists()
        // The first touch starts recording and the second stops it and saves the note.
        tocca("Nota audio")
        tocca("Nota audio")
        regola.onNodeWithText("Nota audio salvata").assertExists()

        regola.onNodeWithText("Ferma").performClick()
        regola.onNodeWithText("Sessione fermata").assertExists()
        assertEquals(RecorderService.AZIONE_FERMA, shadowOf(activity.application).nextStartedService.action)
        // After stopping, the Sessione menu is offered again.
        regola.onNodeWithText("Sessione").assertExists()
    }

    @Test
    fun avviaSenzaPermessi() {
        avvia()
        regola.onNodeWithText("Sessione").performClick()
        regola.onNodeWithText("Avvia").performClick()
        dispositivo.rispondiPermessi(activity, concessi = false)
        regola.onNodeWithText("Servono posizione e microfono").assertExists()
        // With permissions denied no session starts, so Ferma never appears.
        regola.onNodeWithText("Ferma").assertDoesNotExist()
    }

    private fun apriFile(nome: String, contenuto: String) {
        regola.onNodeWithText("Apri file").performClick()
        dispositivo.scegliFile(activity, nome, contenuto)
    }

    private fun percorso(vararg latitudini: Double) =
        creaGpx(latitudini.map { PuntoTraccia(it, 9.0, 4f, 0L, null) }, emptyList(), "percorso")

    @Test
    fun apriFileDisegnaIlPercorsoEUnAltroLoSostituisce() {
        avvia()
        apriFile("uno.gpx", percorso(45.0, 45.001, 45.002))
        regola.onNodeWithText("GPX caricato").assertExists()
        regola.onNodeWithText("Punti caricati: 3").assertExists()

        // A second file replaces the first: the source still holds a single line, now with the new
        // latitudes.
        apriFile("due.gpx", percorso(46.0, 46.001))
        regola.onNodeWithText("Punti caricati: 2").assertExists()
        val linea = dispositivo.features(activity, "gpx-caricato-source")!!.single().geometry() as LineString
        assertEquals(listOf(46.0, 46.001), linea.coordinates().map { it.latitude() })

        // A .kml name is rejected whatever its content.
        apriFile("due.kml", "<kml/>")
        regola.onNodeWithText("File non valido o non leggibile").assertExists()
    }

    @Test
    fun azzeraConAnnullaOEliminaEPoiLoStessoPercorsoSiRidisegna() {
        avvia()
        val cartella = nuovoPercorso()
        apriFile("uno.gpx", percorso(45.0, 45.001))
        regola.onNodeWithText("Azzera").performClick()
        // Annulla only closes the dialog; the folder stays on disk.
        regola.onNodeWithText("Annulla").performClick()
        regola.onNodeWithText("Elimina").assertDoesNotExist()
        assertTrue(cartella.exists())

        regola.onNodeWithText("Azzera").performClick()
        regola.onNodeWithText("Elimina").performClick()
        regola.onNodeWithText("Azzerato").assertExists()
        // Elimina deletes the session folder and removes the route source.
        assertFalse(cartella.exists())
        assertNull(dispositivo.features(activity, "gpx-caricato-source"))
        apriFile("uno.gpx", percorso(45.0, 45.001))
        // The same route draws again once its source has been removed.
        assertEquals(1, dispositivo.features(activity, "gpx-caricato-source")!!.size)
    }

    @Test
    @Config(shadows = [MicrofonoDelDispositivo::class])
    fun ilMicrofonoRegistraUnaNotaSoloConCartellaEPosizione() {
        avvia()
        tocca("Nota audio")
        // With no session folder yet, touching the microphone starts no recording.
        regola.onNodeWithText("Registrazione audio...").assertDoesNotExist()

        val cartella = nuovoPercorso()
        tocca("Nota audio")
        regola.onNodeWithText("Registrazione audio...").assertExists()
        tocca("Nota audio")
        regola.onNodeWithText("Nota audio salvata").assertExists()
        val nota = parseAudioNotesJson(File(cartella, "sessione_audio_notes.json").readText()).single()
        // The note takes number 1 and the latitude of the last known position, 45.0.
        assertEquals(listOf(1, 45.0), listOf(nota.numero, nota.latitudine))
        assertEquals(1, dispositivo.features(activity, "wpt-vocali-source")!!.size)

        // Senza la cartella sul disco il microfono non si prepara: niente registrazione, niente crash.
        cartella.deleteRecursively()
        // Repeating the touch shows that a failed preparation leaves the button usable and gives
        // the same message again.
        repeat(2) {
            tocca("Nota audio")
            regola.onNodeWithText("Microfono non disponibile").assertExists()
        }
    }

    @Test
    fun salvaScriveLoZipColNomeScrittoESenzaCartellaNonSalva() {
        avvia()
        tocca("Salva sessione")
        regola.onNodeWithText("Salva").performClick()
        // With no session folder, saving writes no zip and the status stays Pronto.
        assertNull(dispositivo.zipInDownload(".zip"))
        regola.onNodeWithText("Pronto").assertExists()

        val cartella = nuovoPercorso()
        regola.onNodeWithText("Sessione").performClick()
        regola.onNodeWithText("Avvia").performClick()
        dispositivo.rispondiPermessi(activity, concessi = true)
        dispositivo.daiFix(45.001, 9.0)
        dispositivo.daiFix(45.002, 9.0)
        tocca("Nota audio")
        tocca("Nota audio")
        // Il microfono di Robolectric non scrive il file: lo scrive il test, come il dispositivo.
        File(cartella, "WPT001.m4a").writeText("audio")
        tocca("Salva sessione")
        // The name field is prefilled with the folder name.
        regola.onNode(hasSetTextAction()).assertTextEquals("Nome file", cartella.name)
        regola.onNode(hasSetTextAction()).performTextReplacement("giro")
        regola.onNodeWithText("Salva").performClick()

        regola.onNodeWithText("Sessione salvata").assertExists()
        val zip = dispositivo.zipInDownload("giro.zip")!!
        // Every entry is named after the chosen name: the track, the notes JSON, and each audio
        // file prefixed with that name.
        assertEquals(listOf("giro.gpx", "giro_audio_notes.json", "giro_WPT001.m4a"), zip.keys.toList())
        // The saved track holds only the two positions given after Avvia; the 45.0 position came
        // before the session started.
        assertEquals(listOf(45.001, 45.002), parseGpx(zip.getValue("giro.gpx")).map { it.latitudine })
    }

    @Test
    fun ilPulsanteRilievoInverteLaLuminositaDelLivelloDiBase() {
        avvia()
        fun luminosita(): List<Float> {
            val base = dispositivo.mappa(activity).style!!.getLayer("outdoor-layer") as RasterLayer
            return listOf(base.rasterBrightnessMin.value, base.rasterBrightnessMax.value)
        }
        // The base raster layer starts with brightness min 0 and max 1. The Invia dati button
        // swaps them to 1 and 0, inverting the imagery, and a second touch restores them.
        assertEquals(listOf(0f, 1f), luminosita())
        tocca("Invia dati")
        assertEquals(listOf(1f, 0f), luminosita())
        tocca("Invia dati")
        assertEquals(listOf(0f, 1f), luminosita())
    }
}
