/*
 * Finds the most recently modified leftover session folder in the app's files directory and
 * publishes it through sessioneRecuperabile, with a status message.
 */
package com.nortatro.rbrecorder

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

suspend fun recuperaSessione(context: Context, sessioneRecuperabile: MutableState<File?>, messaggioStato: MutableState<String>) {
    // Cartelle di sessione non salvate, la più recente per prima
    val cartelleSessioni = context.filesDir
        .listFiles()
        ?.filter {
            it.isDirectory &&
                    it.name.startsWith("RBRecorder_") &&
                    File(it, "sessione.gpx").exists()
        }
        ?.sortedByDescending {
            it.lastModified()
        }
    // If the listing returns null or no folder qualifies, both states are left unchanged.
    cartelleSessioni?.firstOrNull()?.let {
        sessioneRecuperabile.value = it
        messaggioStato.value = "Sessione incompleta trovata"
    }
}
