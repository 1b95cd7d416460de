/*
 * Renders a "Chiudi" button whose click only sets mostraDialogoSalva to false, closing the dialog
 * that reads that flag.
 */
package com.nortatro.rbrecorder

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChiudiDialogoSalvaButton(mostraDialogoSalva: MutableState<Boolean>) {
    Button(
        onClick = {
            mostraDialogoSalva.value = false
        }
    ) {
        Text("Chiudi")
    }
}
