/*
 * Round-trips the track and note formats through their writers and parsers, and checks the atomic
 * text writer. creaGpx output goes back into parseGpx, and creaAudioNotesJson output goes back
 * into parseAudioNotesJson, so each test covers both sides of a format at once. The malformed
 * inputs show which fields reading drops, zeroes or derives. salvaTestoAtomico is run against a
 * real temporary directory.
 */
package com.nortatro.rbrecorder

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** GPX, JSON delle note e scrittura atomica, come li usano servizio e schermate. */
@RunWith(AndroidJUnit4::class)
class FormatiTest {
    /**
     * Shared note: number 7 is written as WPT007 in names, and on output its file name gets the
     * session name as a prefix.
     */
    private val nota = NotaAudio(7, 45.15, 9.25, 5f, 1_700_000_001_000L, 1_700_000_006_000L, "WPT007.m4a")

    @Test
    fun gpxAndataERitorno() {
        val punti = listOf(
            PuntoTraccia(45.1, 9.2, 3.5f, 1_700_000_000_000L, 1.25f),
            PuntoTraccia(45.2, 9.3, 4f, 1_700_000_002_000L, null)
        )
        // The copy with numero 1234 shows that four digits stay whole, with no padding or cutting,
        // in both the name and the prefixed desc.
        val gpx = creaGpx(punti, listOf(nota, nota.copy(numero = 1234)), "giro")

        // Waypoints must come before the first track point. A missing wpt gives -1, which falls
        // outside 0 until the trkpt index, so that case fails too.
        assertTrue(gpx.indexOf("<wpt") in 0 until gpx.indexOf("<trkpt"))
        assertTrue(gpx.contains("<name>WPT007</name>") && gpx.contains("<desc>giro_WPT007.m4a</desc>"))
        assertTrue(gpx.contains("<desc>giro_WPT1234.m4a</desc>"))
        // The parsed list equals the input, so accuracy, time and a null speed all survive the
        // round trip, and waypoints never come back as track points.
        assertEquals(punti, parseGpx(gpx))
    }

    @Test
    fun parseGpxScartaIPuntiSenzaCoordinateEAzzeraIValoriIlleggibili() {
        val gpx = """<gpx><trk><trkseg>
            <trkpt lat="x" lon="9"><time>2020-01-01T00:00:00Z</time></trkpt>
            <trkpt lon="9"></trkpt>
            <trkpt lat="45" lon="9"><time>ieri</time><extensions><accuracy>?</accuracy><speed_android>-</speed_android></extensions></trkpt>
            </trkseg></trk></gpx>"""
        // Only the third point has both coordinates as numbers. Lat "x" and a missing lat drop the
        // first two, while its unreadable time, accuracy and speed become 0L, 0f and null.
        assertEquals(listOf(PuntoTraccia(45.0, 9.0, 0f, 0L, null)), parseGpx(gpx))
    }

    @Test
    fun noteAudioJson() {
        val json = creaAudioNotesJson(listOf(nota), "giro")
        assertTrue(json.contains("\"file_audio\": \"giro_WPT007.m4a\""))
        assertEquals(listOf(nota), parseAudioNotesJson(json))

        // Senza numero vale la posizione; senza coordinate la nota è saltata.
        val incompleto = """{"note": [{"latitudine": 1}, {"latitudine": 1, "longitudine": 2}]}"""
        // The first entry has no longitude and is skipped. The second sits at position 2, so it
        // gets numero 2 and file WPT002.m4a, with zero for every missing value.
        assertEquals(listOf(NotaAudio(2, 1.0, 2.0, 0f, 0L, 0L, "WPT002.m4a")), parseAudioNotesJson(incompleto))
        // A top-level array with no note key, and truncated JSON, both give an empty list instead
        // of throwing.
        assertEquals(emptyList<NotaAudio>(), parseAudioNotesJson("""[{"numero": 1}]"""))
        assertEquals(emptyList<NotaAudio>(), parseAudioNotesJson("{note"))
    }

    @Test
    fun salvaTestoAtomicoSostituisceIlFileSenzaLasciareTemporanei() {
        val cartella = Files.createTempDirectory("sessione").toFile()
        val file = File(cartella, "sessione.gpx")
        assertTrue(salvaTestoAtomico(file, "prima"))
        assertTrue(salvaTestoAtomico(file, "dopo"))
        assertEquals("dopo", file.readText())
        // After two writes only the target is left in the folder, so no temporary file survives a
        // replacement.
        assertEquals(listOf("sessione.gpx"), cartella.list()!!.toList())

        // With a missing parent directory the write returns false and does not create that
        // directory.
        assertFalse(salvaTestoAtomico(File(cartella, "manca/sessione.gpx"), "testo"))
        assertFalse(File(cartella, "manca").exists())
    }
}
