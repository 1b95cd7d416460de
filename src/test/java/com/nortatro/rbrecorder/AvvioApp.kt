/*
 * Starts the real activity, and then the preview alone, under Robolectric. For each it prints the
 * visible texts at launch, and again after granting every requested permission and feeding two GPS
 * positions.
 */
package com.nortatro.rbrecorder

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Avvia l'app sotto Robolectric e stampa i testi delle schermate: `mvn -B -q test -Dtest=AvvioApp`.
 * Non è un test (il nome non finisce in Test), quindi `mvn test` da solo non la esegue.
 */
@RunWith(AndroidJUnit4::class)
class AvvioApp {
    @get:Rule
    val regola = createEmptyComposeRule()
    /**
     * The helper shares the rule, so each of its steps waits for composition to settle before the
     * texts are read.
     */
    private val dispositivo = Dispositivo(regola)

    @Test
    fun mainActivity() {
        mostra("MainActivity", dispositivo.avviaApp())
    }

    @Test
    fun recorderScreenPreview() {
        mostra("RecorderScreenPreview", dispositivo.avviaAnteprima())
    }

    private fun mostra(nome: String, activity: android.app.Activity) {
        // Blank texts are dropped because the top bar shows empty text in the GPX count row
        // whenever no GPX is loaded.
        println("$nome all'avvio: ${dispositivo.testi().filter { it.isNotBlank() }}")
        dispositivo.rispondiPermessi(activity, concessi = true)
        // The two positions are a few metres apart and arrive two seconds apart, with accuracy
        // improving from 6.5 to 4.2 m.
        dispositivo.daiFix(45.46421, 9.19010, precisione = 6.5f)
        dispositivo.daiFix(45.46430, 9.19012, precisione = 4.2f)
        println("$nome con posizione concessa e due fix: ${dispositivo.testi().filter { it.isNotBlank() }}")
    }
}
