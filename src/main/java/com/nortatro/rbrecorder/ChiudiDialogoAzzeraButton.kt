/*
 * Renders a "No" button whose click only sets mostraDialogoConfermaAzzera to false, hiding the
 * dialog that reads that flag.
 */
package com.nortatro.rbrecorder

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChiudiDialogoAzzeraButton(mostraDialogoConfermaAzzera: MutableState<Boolean>) {
    Button(
        onClick = {
            mostraDialogoConfermaAzzera.value = false
        }
    ) {
        Text("No")
    }
}
