/*
 * Shows a single-line outlined text field bound two-way to nomeFileSalvataggio: it displays the
 * state's value, and every keystroke writes the new text back into it.
 */
package com.nortatro.rbrecorder

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun NomeFileSalvataggioField(nomeFileSalvataggio: MutableState<String>) {
    OutlinedTextField(
        value = nomeFileSalvataggio.value,
        onValueChange = { valore: String ->
            nomeFileSalvataggio.value = valore
        },
        label = { Text("Nome sessione") },
        singleLine = true
    )
}
