/*
 * Checks how the session screen draws a loaded route, swaps map styles and follows the position.
 * Each test starts the app with location granted, then picks a file through Carica percorso. The
 * file extension decides whether the content is read as GPX or JSON. The route is built with
 * creaGpx, so loading goes through the same parser the recorder output uses. Map state is read
 * back from MapLibre sources and layers by id.
 */
package com.nortatro.rbrecorder

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.LineString
import org.robolectric.Shadows.shadowOf

/** Percorso caricato, stile della mappa e "Segui GPS" della schermata di sessione. */
@RunWith(AndroidJUnit4::class)
class MappaTest {
    @get:Rule
    val regola = createEmptyComposeRule()
    private val dispositivo = Dispositivo(regola)
    private lateinit var activity: MainActivity

    @Before
    fun avvia() {
        activity = dispositivo.avviaApp()
        dispositivo.rispondiPermessi(activity, concessi = true)
    }

    /**
     * A null contenuto is handed to scegliFile for the unreadable-file case.
     */
    private fun caricaPercorso(nome: String, contenuto: String?) {
        regola.onNodeWithText("Carica percorso").performClick()
        dispositivo.scegliFile(activity, nome, contenuto)
    }

    /**
     * Three points on one meridian at latitudes 45.0, 45.001 and 45.002, with no notes.
     */
    private val percorso = creaGpx(
        listOf(45.0, 45.001, 45.002).map { PuntoTraccia(it, 9.0, 4f, 0L, null) }, emptyList(), "percorso"
    )

    @Test
    fun unGpxDisegnaIlPercorso() {
        caricaPercorso("Percorso.GPX", percorso)

        regola.onNodeWithText("GPX caricato").assertExists()
        regola.onNodeWithText("Modalità: GPX caricato").assertExists()
        regola.onNodeWithText("Punti GPX: 3").assertExists()
        val linea = dispositivo.features(activity, "gpx-caricato-source")!!.single().geometry() as LineString
        // The line keeps the points in file order.
        assertEquals(listOf(45.0, 45.001, 45.002), linea.coordinates().map { it.latitude() })

        // Dopo l'azzeramento lo stesso percorso si disegna di nuovo.
        regola.onNodeWithText("Azzera").performClick()
        regola.onNodeWithText("Cancella tutto").performClick()
        // After Cancella tutto the source is gone entirely (null), not just empty, and reloading
        // the same file must add it back.
        assertNull(dispositivo.features(activity, "gpx-caricato-source"))
        caricaPercorso("Percorso.GPX", percorso)
        assertEquals(1, dispositivo.features(activity, "gpx-caricato-source")!!.size)
    }

    @Test
    fun fileNonValidiIlleggibiliEJson() {
        // A wrong extension, an unreadable file and JSON content under a .gpx name all give the
        // same error and leave the mode at pronta.
        caricaPercorso("note.txt", "<gpx></gpx>")
        regola.onNodeWithText("File non valido o non leggibile").assertExists()
        caricaPercorso("vuoto.gpx", null)
        regola.onNodeWithText("File non valido o non leggibile").assertExists()
        caricaPercorso("finto.gpx", "{}")
        regola.onNodeWithText("File non valido o non leggibile").assertExists()
        regola.onNodeWithText("Modalità: pronta").assertExists()

        // Leading spaces before the array are accepted. The JSON sets its own mode but draws no
        // GPX line.
        caricaPercorso("percorso.json", "  [1, 2]")
        regola.onNodeWithText("JSON caricato").assertExists()
        regola.onNodeWithText("Modalità: JSON caricato").assertExists()
        assertNull(dispositivo.features(activity, "gpx-caricato-source"))
    }

    @Test
    fun ortofotoCambiaStileEDisegnaDiNuovoTutto() {
        caricaPercorso("percorso.gpx", percorso)
        dispositivo.daiFix(45.0, 9.0)
        // Before the style switch, every overlay gets content: a route, a running service with two
        // moving positions, and a voice note recorded after two seconds of clock.
        regola.onNodeWithText("First step").performClick()
        dispositivo.rispondiPermessi(activity, concessi = true)
        dispositivo.avviaServizio(shadowOf(activity.application).nextStartedService)
        for (lat in listOf(45.001, 45.002)) dispositivo.daiFix(lat, 9.0, velocita = 1.5f)
        regola.mainClock.advanceTimeBy(2_000)
        dispositivo.registraNota()

        regola.onNodeWithText("Ortofoto").performClick()
        regola.onNodeWithText("Outdoor").assertExists()
        val stile = dispositivo.mappa(activity).style!!
        assertNotNull(stile.getLayer("esri-layer"))
        assertNull(stile.getLayer("outdoor-layer"))
        // Each overlay layer must exist on the new style, so switching style redraws all of them,
        // not only the base.
        for (livello in listOf("gpx-caricato-layer", "traccia-registrata-layer", "wpt-vocali-layer", "posizione-attuale-layer")) {
            assertNotNull(livello, stile.getLayer(livello))
        }
        // The button label names the other style, and clicking it brings the outdoor base back.
        regola.onNodeWithText("Outdoor").performClick()
        assertNotNull(dispositivo.mappa(activity).style!!.getLayer("outdoor-layer"))
    }

    @Test
    fun trascinareLaMappaFermaIlSeguimentoESeguiGpsRicentra() {
        regola.onNodeWithText("First step").performClick()
        dispositivo.rispondiPermessi(activity, concessi = true)
        dispositivo.daiFix(45.001, 9.0)
        // With a session started, the camera moves to each new position.
        assertEquals(LatLng(45.001, 9.0), dispositivo.mappa(activity).cameraPosition.target)
        regola.onNodeWithText("Segui GPS").assertDoesNotExist()

        dispositivo.trascinaMappa(activity)
        regola.onNodeWithText("Segui GPS").assertExists()
        dispositivo.daiFix(45.002, 9.0)
        // After a drag the camera stays at 45.001 while the position has moved on to 45.002.
        assertEquals(LatLng(45.001, 9.0), dispositivo.mappa(activity).cameraPosition.target)

        regola.onNodeWithText("Segui GPS").performClick()
        // Segui GPS recentres on the latest position at once and then hides itself.
        assertEquals(LatLng(45.002, 9.0), dispositivo.mappa(activity).cameraPosition.target)
        regola.onNodeWithText("Segui GPS").assertDoesNotExist()
    }
}
