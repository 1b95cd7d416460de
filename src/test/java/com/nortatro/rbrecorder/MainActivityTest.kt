package com.nortatro.rbrecorder

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val regola = createAndroidComposeRule<MainActivity>()

    @Test
    fun avvioMostraLaSchermataDiSessione() {
        for (testo in listOf("Pronto", "GPS: -- m", "Modalità: pronta", "Punti: 0", "Note audio: 0",
            "Carica percorso", "First step", "REGISTRA", "SALVA SESSIONE")) {
            regola.onNodeWithText(testo).assertExists()
        }
    }
}
