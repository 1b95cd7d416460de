/*
 * Discards an unfinished session and readies the screen for a new one. The class holds only the
 * caller's state holders. Its composable draws the button, whose click closes the
 * incomplete-session dialog, stops the recorder service, deletes the recoverable folder and resets
 * the folder references and the pause, follow and centring flags.
 */
package com.nortatro.rbrecorder

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import java.io.File

// Stato usato dal pulsante che scarta la sessione incompleta e ne prepara una nuova.
internal class NuovaSessioneButton(
    val context: Context,
    val mostraDialogoSessioneIncompleta: MutableState<Boolean>,
    val sessioneRecuperabile: MutableState<File?>,
    val cartellaSessione: MutableState<File?>,
    val pausaAutomatica: MutableState<Boolean>,
    val followAttivo: MutableState<Boolean>,
    val primoCentraggioFatto: MutableState<Boolean>,
    val messaggioStato: MutableState<String>
)

/**
 * The label comes from stringResource, so it must be read here during composition. The state is
 * then changed only inside the click lambda. With no recoverable folder set, deletion is skipped
 * and the remaining resets still run.
 */
@Composable
internal fun NuovaSessioneButton.invoke() {
    /**
     * The service is stopped before the recoverable folder is deleted. Both folder references are
     * cleared even if deleteRecursively returns false, so no session stays selected.
     */
    Button(onClick = {
        mostraDialogoSessioneIncompleta.value = false
        fermaRecorderService(context)
        sessioneRecuperabile.value?.deleteRecursively()
        sessioneRecuperabile.value = null
        cartellaSessione.value = null
        pausaAutomatica.value = false
        followAttivo.value = false
        primoCentraggioFatto.value = false
        messaggioStato.value = "Pronto per nuova sessione"
    }) { Text(stringResource(R.string.new_session)) }
}
